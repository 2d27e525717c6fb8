/*
 * Holds one WKT geometry string and its attribute values keyed by name; the converter reads both
 * through the getters and uses the sorted key order as field order.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import java.util.SortedMap;

/**
 * 转换参数实体类
 */
public class ConverterParam {
  /**
   * WKT字符串
   */
  private final String wkt;
  /**
   * 属性 -> 值列表
   */
  private final SortedMap<String, Object> attrValueList;

  public ConverterParam(String wkt, SortedMap<String, Object> attrValueList) {
    this.wkt = wkt;
    this.attrValueList = attrValueList;
  }

  public String getWkt() {
    return wkt;
  }

  public SortedMap<String, Object> getAttrValueList() {
    return attrValueList;
  }
}
