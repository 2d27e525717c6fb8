/*
 * Immutable input for turning Esri Graphic JSON into a Shapefile: the graphics as a fastjson2
 * JSONArray, the ordered field definitions and the target coordinate system. geojsonList holds the
 * Esri Graphic objects, each with geometry and attributes, and all three values are stored as
 * passed, without copies or checks.
 */
package cn.cyvedor.lgis.tools.vector.generator.graphic;

import cn.cyvedor.lgis.tools.vector.generator.ShpField;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Esri Graphic 转 Shp 的生成参数
 */
public class EsriGraphic2ShpGeneratorParam {

    /**
     * Esri Graphic 列表，每个元素包含 geometry 和 attributes
     */
    private final JSONArray geojsonList;

    /**
     * 属性字段，按此顺序写入
     */
    private final List<ShpField> fieldList;

    /**
     * Shapefile 的坐标系
     */
    private final CoordinateReferenceSystem crs;

    public EsriGraphic2ShpGeneratorParam(JSONArray geojsonList, List<ShpField> fieldList, CoordinateReferenceSystem crs) {
        this.geojsonList = geojsonList;
        this.fieldList = fieldList;
        this.crs = crs;
    }

    public JSONArray getGeojsonList() {
        return geojsonList;
    }

    public List<ShpField> getFieldList() {
        return fieldList;
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }
}
