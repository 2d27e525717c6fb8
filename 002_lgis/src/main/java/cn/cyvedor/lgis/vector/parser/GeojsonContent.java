/*
 * Pairs a GeoJSON value, kept as a plain Object, with its list of attribute fields; both
 * references are stored as given and returned as-is by the getters.
 */
package cn.cyvedor.lgis.vector.parser;

import java.util.List;

public class GeojsonContent {
  /**
   * GeoJSON要素
   */
  private final Object geojson;
  /**
   * 属性字段列表
   */
  private final List<ShpAttributeField> fields;

  public GeojsonContent(Object geojson, List<ShpAttributeField> fields) {
    this.geojson = geojson;
    this.fields = fields;
  }

  public Object getGeojson() {
    return geojson;
  }

  public List<ShpAttributeField> getFields() {
    return fields;
  }

}
