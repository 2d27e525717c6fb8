/*
 * Stand-in for GeoTools gt-shapefile's ShapefileDataStore, which no registry here serves.
 * Own code, written from this project's callers, on gt-main's ContentDataStore: it reads and
 * writes .shp, .shx, .dbf and .prj files (see ShapefileFiles). Only the members the project
 * calls are here.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.geotools.data.store.ContentDataStore;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.NameImpl;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;

/** A data store over one shapefile: the .shp at the URL and its sibling files. */
public class ShapefileDataStore extends ContentDataStore {

    private final Path shpPath;

    /** Charset of the .dbf text; ISO-8859-1 unless set. */
    private Charset charset = StandardCharsets.ISO_8859_1;

    public ShapefileDataStore(URL url) {
        try {
            this.shpPath = Paths.get(url.toURI());
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Not a file URL: " + url, exception);
        }
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    Charset getCharset() {
        return charset;
    }

    /** The sibling file with the given extension, e.g. ".dbf". */
    Path sibling(String extension) {
        String fileName = shpPath.getFileName().toString();
        return shpPath.resolveSibling(fileName.substring(0, fileName.lastIndexOf('.')) + extension);
    }

    @Override
    protected List<Name> createTypeNames() {
        String fileName = shpPath.getFileName().toString();
        return Collections.singletonList(new NameImpl(fileName.substring(0, fileName.lastIndexOf('.'))));
    }

    @Override
    protected ContentFeatureSource createFeatureSource(ContentEntry entry) {
        return new ShapefileFeatureStore(entry, this);
    }

    /** The feature source of the store's only type. */
    public ContentFeatureSource getFeatureSource() throws IOException {
        return getFeatureSource(getTypeNames()[0]);
    }

    /** Writes an empty shapefile, and a .prj when the type has a CRS. */
    @Override
    public void createSchema(SimpleFeatureType featureType) throws IOException {
        ShapefileFiles.write(this, featureType, Collections.emptyList());
    }
}
