package cn.cyvedor.lgis.tools.vector;

import java.util.List;

/**
 * 转换器关联三个类型，分别是
 * 1. 转换所需要的上下文类型
 * 2. 原始的矢量图形数据类型，用原始矢量对象，比如Esri shapefile 就是对应 SimpleFeature
 * 3. 转换的目标类型
 *
 */
@FunctionalInterface
public interface VectorConverterConsumer<P, T, U> {

    /**
     * The method returns nothing, so converted results go into the supplied list.
     */
    void convert(P vectorConverterContent, T vectorObject, List<U> geometryList);
}
