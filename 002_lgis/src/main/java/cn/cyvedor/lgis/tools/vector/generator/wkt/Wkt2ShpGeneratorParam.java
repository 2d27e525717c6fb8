/*
 * Immutable input for Wkt2ShpGenerator: WKT strings, attribute maps keyed by full field names,
 * field definitions and the coordinate system, all stored as passed. Index i of wktList pairs with
 * index i of valueList. The generator reads each map only by the names in fieldList, so keys not
 * listed there are ignored.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import cn.cyvedor.lgis.tools.vector.generator.ShpField;

import java.util.List;
import java.util.Map;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * WKT 转 Shp 的生成参数：第 i 个 WKT 对应第 i 个属性值集合
 */
public class Wkt2ShpGeneratorParam {

    private final List<String> wktList;

    /**
     * 属性名 -> 属性值，属性名与字段名一致
     */
    private final List<Map<String, Object>> valueList;

    private final List<ShpField> fieldList;

    private final CoordinateReferenceSystem crs;

    public Wkt2ShpGeneratorParam(List<String> wktList, List<Map<String, Object>> valueList, List<ShpField> fieldList, CoordinateReferenceSystem crs) {
        this.wktList = wktList;
        this.valueList = valueList;
        this.fieldList = fieldList;
        this.crs = crs;
    }

    public List<String> getWktList() {
        return wktList;
    }

    public List<Map<String, Object>> getValueList() {
        return valueList;
    }

    public List<ShpField> getFieldList() {
        return fieldList;
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }
}
