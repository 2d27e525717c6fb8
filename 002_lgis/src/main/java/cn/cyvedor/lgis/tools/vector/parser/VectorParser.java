package cn.cyvedor.lgis.tools.vector.parser;

import java.util.function.Function;

/**
 * 类描述：矢量文件解析器
 */
@FunctionalInterface
public interface VectorParser<T, R> extends Function<T, R> {

}
