package cn.cyvedor.lgis.vector;

/**
 * 矢量转换函数接口
 *
 * @param <T> 输入参数类型
 * @param <R> 返回值类型
 */
@FunctionalInterface
public interface VectorConverterFunction<T, R> {

    /**
     * 转换方法
     *
     * @param t 输入参数
     * @return 返回结果
     */
    R converter(T t);
}
