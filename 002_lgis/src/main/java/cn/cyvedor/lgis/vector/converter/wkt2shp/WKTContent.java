/*
 * Holds one WKT conversion request: WKT strings, attribute types, per-feature values in
 * SortedMaps, and the coordinate system, all fixed at construction. The geometry list is the only
 * mutable part, and it stays null until setGeometryList stores the parsed geometries.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import java.util.List;
import java.util.SortedMap;

import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * WKT转换内容：WKT字符串、属性定义、属性值和坐标系，校验通过后存放解析出的几何对象
 */
public class WKTContent {
  private final List<String> wktList;
  /**
   * Sorted by key, so the attribute map and each value map visit names in the same order.
   */
  private final SortedMap<String, Class<?>> attribute;
  private final List<SortedMap<String, Object>> valueList;
  private final CoordinateReferenceSystem crs;
  private List<Geometry> geometryList;

  public WKTContent(List<String> wktList, SortedMap<String, Class<?>> attribute, List<SortedMap<String, Object>> valueList, CoordinateReferenceSystem crs) {
    this.wktList = wktList;
    this.attribute = attribute;
    this.valueList = valueList;
    this.crs = crs;
  }

  public List<String> getWktList() {
    return wktList;
  }

  public SortedMap<String, Class<?>> getAttribute() {
    return attribute;
  }

  public List<SortedMap<String, Object>> getValueList() {
    return valueList;
  }

  public CoordinateReferenceSystem getCrs() {
    return crs;
  }

  public List<Geometry> getGeometryList() {
    return geometryList;
  }

  public void setGeometryList(List<Geometry> geometryList) {
    this.geometryList = geometryList;
  }
}
