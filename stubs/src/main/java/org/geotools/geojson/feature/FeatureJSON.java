/*
 * Stand-in for GeoTools gt-geojson's FeatureJSON, which no registry here serves. Own code,
 * written from this project's callers: writes a feature collection as a GeoJSON
 * FeatureCollection, its geometries through JTS's GeoJsonWriter and the text through fastjson2.
 */
package org.geotools.geojson.feature;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.io.Writer;

import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonWriter;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;

/** Writes features as GeoJSON. */
public class FeatureJSON {

    /** Writes {"type":"FeatureCollection","features":[...]}, each feature with its id, geometry and properties. */
    public void writeFeatureCollection(FeatureCollection<?, ?> features, Writer output) throws IOException {
        GeoJsonWriter geometryWriter = new GeoJsonWriter();
        geometryWriter.setEncodeCRS(false);
        JSONArray featureArray = new JSONArray();
        try (FeatureIterator<?> iterator = features.features()) {
            while (iterator.hasNext()) {
                SimpleFeature feature = (SimpleFeature) iterator.next();
                JSONObject properties = new JSONObject();
                for (AttributeDescriptor descriptor : feature.getFeatureType().getAttributeDescriptors()) {
                    if (!(descriptor instanceof GeometryDescriptor)) {
                        properties.put(descriptor.getLocalName(), feature.getAttribute(descriptor.getName()));
                    }
                }
                Geometry geometry = (Geometry) feature.getDefaultGeometry();
                featureArray.add(JSONObject.of("type", "Feature", "geometry",
                        geometry == null ? null : JSON.parseObject(geometryWriter.write(geometry)),
                        "properties", properties, "id", feature.getID()));
            }
        }
        output.write(JSONObject.of("type", "FeatureCollection", "features", featureArray).toJSONString(JSONWriter.Feature.WriteNulls));
    }
}
