/*
 * Immutable bundle handed to Shapefile generation: geometries, field definitions, attribute maps
 * keyed by field name, and the coordinate system. The lists are stored as given without copying.
 * geometryList and valueList pair by index, so they must have the same length and order.
 */
package cn.cyvedor.lgis.tools.vector.generator;

import java.util.HashMap;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 生成 Shapefile 所需要的核心内容：第 i 个几何对象对应第 i 个属性值
 */
public class GeneratorContent {

    private final List<Geometry> geometryList;

    private final List<ShpField> fieldList;

    /**
     * 每个属性值集合以字段名称为键
     */
    private final List<HashMap<String, Object>> valueList;

    private final CoordinateReferenceSystem crs;

    /**
     * Wkt2ShpGenerator passes LinkedHashMap instances here, which satisfy the HashMap type while
     * keeping field order.
     */
    public GeneratorContent(List<Geometry> geometryList, List<ShpField> fieldList, List<HashMap<String, Object>> valueList, CoordinateReferenceSystem crs) {
        this.geometryList = geometryList;
        this.fieldList = fieldList;
        this.valueList = valueList;
        this.crs = crs;
    }

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public List<ShpField> getFieldList() {
        return fieldList;
    }

    public List<HashMap<String, Object>> getValueList() {
        return valueList;
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }
}
