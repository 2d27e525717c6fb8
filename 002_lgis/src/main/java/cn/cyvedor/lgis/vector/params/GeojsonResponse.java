/*
 * Pairs a GeoJSON value, typed as Object so any representation fits, with the shapefile attribute
 * field list; both are fixed by the constructor and read via getters.
 */
package cn.cyvedor.lgis.vector.params;

import cn.cyvedor.lgis.vector.parser.ShpAttributeField;

import java.util.List;

public class GeojsonResponse {

    private final Object geojson;
    private final List<ShpAttributeField> fields;

    public GeojsonResponse(Object geojson, List<ShpAttributeField> fields) {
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
