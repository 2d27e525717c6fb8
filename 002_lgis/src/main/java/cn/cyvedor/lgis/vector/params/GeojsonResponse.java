package cn.cyvedor.lgis.vector.params;

import java.util.List;

/**
 * The GeoJSON is held as an untyped Object. Both references are stored as passed, so the caller's
 * list stays shared.
 */
public class GeojsonResponse {

    private final Object geojson;
    private final List<ShapefileAttributeFieldDef> fields;

    public GeojsonResponse(Object geojson, List<ShapefileAttributeFieldDef> fields) {
        this.geojson = geojson;
        this.fields = fields;
    }

    public Object getGeojson() {
        return geojson;
    }

    public List<ShapefileAttributeFieldDef> getFields() {
        return fields;
    }
}
