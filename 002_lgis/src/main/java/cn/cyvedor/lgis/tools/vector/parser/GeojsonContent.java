/*
 * Pairs a GeoJSON payload, typed only as Object, with the attribute field definitions that go with
 * it; both references are stored as given in final fields.
 */
package cn.cyvedor.lgis.tools.vector.parser;

import java.util.List;

/**
 * 类描述：Geojson内容实体
 */
public class GeojsonContent {

    private final Object geojson;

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
