/*
 * Defines a step that may throw E and chains steps in order; in andThen, if this step throws,
 * after never runs.
 */
package cn.cyvedor.lgis.tools.vector.parser;

/**
 * 类描述：预处理器，可依次组合
 *
 * @param <E> 预处理时可能抛出的异常
 */
@FunctionalInterface
public interface Preprocessor<E extends Exception> {

    void run() throws E;

    /**
     * 先执行本预处理器，再执行 after
     */
    default Preprocessor<E> andThen(Preprocessor<E> after) {
        return () -> {
            run();
            after.run();
        };
    }
}
