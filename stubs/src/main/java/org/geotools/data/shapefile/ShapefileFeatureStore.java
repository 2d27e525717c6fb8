/*
 * Part of the stand-in for GeoTools gt-shapefile (see ShapefileDataStore): the feature store
 * that ShapefileDataStore.getFeatureSource hands out. Reads all features into memory; the
 * writer appends features and rewrites the files when it is closed.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.CollectionFeatureReader;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Query;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

class ShapefileFeatureStore extends ContentFeatureStore {

    private final ShapefileDataStore dataStore;

    ShapefileFeatureStore(ContentEntry entry, ShapefileDataStore dataStore) {
        super(entry, Query.ALL);
        this.dataStore = dataStore;
    }

    @Override
    protected SimpleFeatureType buildFeatureType() throws IOException {
        return ShapefileFiles.readSchema(dataStore, entry.getName());
    }

    @Override
    protected FeatureReader<SimpleFeatureType, SimpleFeature> getReaderInternal(Query query) throws IOException {
        return new CollectionFeatureReader(ShapefileFiles.readFeatures(dataStore, getSchema()), getSchema());
    }

    /** -1: the count is found by reading. */
    @Override
    protected int getCountInternal(Query query) {
        // The GeoTools shapefile source takes the record count from the file header when no filter
        // applies; this stub always leaves it to reading.
        return -1;
    }

    /** null: the bounds are found by reading. */
    @Override
    protected ReferencedEnvelope getBoundsInternal(Query query) {
        return null;
    }

    @Override
    protected FeatureWriter<SimpleFeatureType, SimpleFeature> getWriterInternal(Query query, int flags) throws IOException {
        SimpleFeatureType schema = getSchema();
        List<SimpleFeature> features = new ArrayList<>(ShapefileFiles.readFeatures(dataStore, schema));
        return new FeatureWriter<SimpleFeatureType, SimpleFeature>() {
            private int index = -1;
            private SimpleFeature current;

            @Override
            public SimpleFeatureType getFeatureType() {
                return schema;
            }

            @Override
            public boolean hasNext() {
                return index + 1 < features.size();
            }

            /** The next stored feature, or a new empty one past the end. */
            @Override
            public SimpleFeature next() {
                index++;
                current = index < features.size() ? features.get(index) : SimpleFeatureBuilder.template(schema, null);
                return current;
            }

            @Override
            public void remove() {
                // Unlike the GeoTools shapefile writer, which deletes the current feature, this
                // stub throws here.
                throw new UnsupportedOperationException("this stand-in only appends features");
            }

            @Override
            public void write() {
                if (current != null && index >= features.size()) {
                    features.add(current);
                }
            }

            @Override
            public void close() throws IOException {
                ShapefileFiles.write(dataStore, schema, features);
            }
        };
    }
}
