/*
 * Stand-in for GeoTools gt-shapefile's ShapefileDataStoreFactory, which no registry here serves.
 * Own code, written from this project's callers. Registered in
 * META-INF/services/org.geotools.data.DataStoreFactorySpi so that DataStoreFinder finds it from a
 * "url" parameter naming a .shp file.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;

/** Opens and creates {@link ShapefileDataStore}s. */
public class ShapefileDataStoreFactory implements DataStoreFactorySpi {

    public static final Param URLP = new Param("url", URL.class, "url to a .shp file", true);

    public static final Param DBFCHARSET = new Param("charset", Charset.class, "character set of the .dbf text", false);

    /** Accepted and ignored: this stand-in writes no spatial index. */
    public static final Param ENABLE_SPATIAL_INDEX = new Param("enable spatial index", Boolean.class, "spatial index (ignored)", false);

    @Override
    public DataStore createDataStore(Map<String, ?> params) throws IOException {
        ShapefileDataStore dataStore = new ShapefileDataStore((URL) URLP.lookUp(params));
        Object charset = params.get(DBFCHARSET.key);
        if (charset != null) {
            dataStore.setCharset(charset instanceof Charset ? (Charset) charset : Charset.forName(charset.toString()));
        }
        return dataStore;
    }

    /** The files themselves are written by {@link ShapefileDataStore#createSchema}. */
    @Override
    public DataStore createNewDataStore(Map<String, ?> params) throws IOException {
        return createDataStore(params);
    }

    @Override
    public boolean canProcess(Map<String, ?> params) {
        Object url = params.get(URLP.key);
        return url instanceof URL && ((URL) url).getPath().toLowerCase().endsWith(".shp");
    }

    @Override
    public String getDisplayName() {
        return "Shapefile";
    }

    @Override
    public String getDescription() {
        return "Reads and writes .shp files with their .shx, .dbf and .prj";
    }

    @Override
    public Param[] getParametersInfo() {
        return new Param[] {URLP, DBFCHARSET, ENABLE_SPATIAL_INDEX};
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
