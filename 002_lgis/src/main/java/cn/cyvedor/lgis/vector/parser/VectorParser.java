/*
 * Names a Function from T to R as a vector parser, adding no methods.
 */
package cn.cyvedor.lgis.vector.parser;

import java.util.function.Function;

@FunctionalInterface
public interface VectorParser<T, R> extends Function<T, R> {
}
