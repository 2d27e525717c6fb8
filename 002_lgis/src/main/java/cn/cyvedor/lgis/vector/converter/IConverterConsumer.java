/*
 * Functional interface taking two values and a list, returning nothing.
 */
package cn.cyvedor.lgis.vector.converter;

import java.util.List;

/**
 * 转换消费者
 */
@FunctionalInterface
public interface IConverterConsumer<P, T, U> {

    void convert(P p, T t, List<U> u);

}
