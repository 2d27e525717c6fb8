/*
 * Reads shapefiles back through the project's readers. Test data is written by WKT2PointConverter
 * and, where needed, zipped with its sidecar files. The tests cover Shapefile's WKT and GeoJSON
 * output with reprojection, the validation failures for wrong types, missing sidecars and multiple
 * .shp files, and Shp2GeojsonParser's choice to delete or keep its input. They also cover the
 * per-feature rows and the field definitions from ShapefileAttribute. Each test gets its own
 * temporary directory.
 */
package cn.cyvedor.lgis.vector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.assertj.core.api.Assertions.within;

import cn.cyvedor.lgis.exception.ShapefileValidationException;
import cn.cyvedor.lgis.exception.ShpParserValidationException;
import cn.cyvedor.lgis.tools.vector.parser.GeojsonContent;
import cn.cyvedor.lgis.tools.vector.parser.Shp2GeojsonParser;
import cn.cyvedor.lgis.tools.vector.parser.ShpAttributeField;
import cn.cyvedor.lgis.tools.vector.parser.ShpParseParameter;
import cn.cyvedor.lgis.util.crs.GeographicCRS;
import cn.cyvedor.lgis.vector.converter.wkt2shp.ConverterParam;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2PointConverter;
import cn.cyvedor.lgis.vector.params.GeojsonResponse;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.WKTReader;

class ShapefileReadingTest {

    @TempDir
    Path dir;

    /** Two points in Web Mercator, one degree east of the origin and at it, written by the project's own converter. */
    static Path pointShapefile(Path dir, String name) throws Exception {
        Path shp = dir.resolve(name + ".shp");
        // The converter writes the .shp together with the .shx, .dbf and .prj that zip() and the
        // sidecar test rely on. TreeMap sorts the attribute keys, which is why the field order
        // expected later is count, then name.
        new WKT2PointConverter().convert(shp, CRS.decode("EPSG:3857"), List.of(
                new ConverterParam("POINT (111319.49079327357 0)", new TreeMap<>(Map.of("name", "east", "count", 1))),
                new ConverterParam("POINT (0 0)", new TreeMap<>(Map.of("name", "origin", "count", 2)))));
        return shp;
    }

    /** A zip of the given shapefiles with their sibling files. */
    private Path zip(String zipName, Path... shpFiles) throws IOException {
        Path zip = dir.resolve(zipName);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path shp : shpFiles) {
                // This gives the base name used to find each sidecar beside the .shp, e.g.
                // points.shp becomes points.
                String base = shp.getFileName().toString().replace(".shp", "");
                for (String extension : new String[] {".shp", ".shx", ".dbf", ".prj"}) {
                    // Entries sit under a data/ folder, so readers are exercised on archives whose
                    // shapefiles are not at the zip root.
                    out.putNextEntry(new ZipEntry("data/" + base + extension));
                    out.write(Files.readAllBytes(shp.resolveSibling(base + extension)));
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    @Test
    void parsesAShpAndAZipReprojectedToTheTargetCrs() throws Exception {
        // With the flag false, only one shapefile is accepted; the test below shows a zip holding
        // two is refused.
        List<String> wkt = new Shapefile(false).parseAsWkt(pointShapefile(dir, "points"), GeographicCRS.WGS84);

        // The first WKT string spans x from 0 to 1, so it holds both features: 111319.49 m
        // reprojects to 1°.
        Envelope envelope = new WKTReader().read(wkt.get(0)).getEnvelopeInternal();
        assertThat(envelope.getMinX()).isCloseTo(0, within(1e-9));
        assertThat(envelope.getMaxX()).isCloseTo(1, within(1e-9));

        // With the flag true, a zip holding two shapefiles gives one GeojsonResponse per
        // shapefile.
        List<GeojsonResponse> geojson = new Shapefile(true).parseAsGeojson(
                zip("two.zip", pointShapefile(dir, "a"), pointShapefile(dir, "b")), GeographicCRS.WGS84);
        assertThat(geojson).hasSize(2);
        JSONObject collection = JSONObject.parseObject((String) geojson.get(0).getGeojson());
        // Each response is a FeatureCollection holding both points of its shapefile.
        assertThat(collection.getJSONArray("features")).hasSize(2);
        assertThat(collection.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type")).isEqualTo("Point");
        assertThat(geojson.get(0).getFields()).extracting("name").containsExactly("count", "name");
    }

    @Test
    void refusesAWrongTypeAMissingSidecarAndSeveralShpWhenNotMulti() throws Exception {
        // A file that is neither .shp nor .zip is refused before any reading.
        assertThatThrownBy(() -> new Shapefile(false).parseAsWkt(Files.createFile(dir.resolve("a.txt")), GeographicCRS.WGS84))
                .isInstanceOf(ShapefileValidationException.class);

        Path noPrj = pointShapefile(dir, "noprj");
        // Removing the .prj leaves the shapefile without its CRS, and the error message names the
        // missing file.
        Files.delete(dir.resolve("noprj.prj"));
        assertThatThrownBy(() -> new Shapefile(false).parseAsGeojson(noPrj, GeographicCRS.WGS84))
                .isInstanceOf(ShapefileValidationException.class).hasMessageContaining("noprj.prj");

        // Two shapefiles in one zip are refused when the flag is false.
        Path two = zip("two.zip", pointShapefile(dir, "a"), pointShapefile(dir, "b"));
        assertThatThrownBy(() -> new Shapefile(false).parseAsWkt(two, GeographicCRS.WGS84))
                .isInstanceOf(ShapefileValidationException.class);
    }

    @Test
    void parserTurnsAZipAndAShpIntoGeojsonDeletingOrKeepingTheInput() throws Exception {
        Path zip = zip("one.zip", pointShapefile(dir, "zipped"));

        // The two-argument parameter deletes the input after parsing, which the doesNotExist check
        // below confirms for the zip.
        List<GeojsonContent> fromZip = new Shp2GeojsonParser(new ShpParseParameter(zip, GeographicCRS.WGS84)).execute();

        assertThat(fromZip).hasSize(1);
        assertThat(JSONObject.parseObject((String) fromZip.get(0).getGeojson()).getJSONArray("features")).hasSize(2);
        assertThat(fromZip.get(0).getFields()).extracting(ShpAttributeField::getName).containsExactly("count", "name");
        assertThat(zip).doesNotExist();

        Path shp = pointShapefile(dir, "kept");
        // A third argument of false keeps the input file in place.
        List<GeojsonContent> fromShp = new Shp2GeojsonParser(new ShpParseParameter(shp, GeographicCRS.WGS84, false)).execute();
        assertThat((String) fromShp.get(0).getGeojson()).contains("\"east\"", "\"origin\"");
        assertThat(shp).exists();

        Path named = dir.resolve("named.shp");
        // A Chinese field name must survive the write and read round trip unchanged.
        new WKT2PointConverter().convert(named, GeographicCRS.WGS84, List.of(new ConverterParam("POINT (1 2)", new TreeMap<>(Map.of("名称", "湖北省武汉市")))));
        List<GeojsonContent> fromNamed = new Shp2GeojsonParser(new ShpParseParameter(named, GeographicCRS.WGS84, false)).execute();
        assertThat(fromNamed.get(0).getFields()).extracting(ShpAttributeField::getName).containsExactly("名称");

        // The .shp is copied alone into a fresh directory, so it has no sidecars. Parsing then
        // fails, and the input is still deleted.
        Path bare = Files.copy(shp, Files.createDirectory(dir.resolve("bare")).resolve("bare.shp"));
        assertThatThrownBy(() -> new Shp2GeojsonParser(new ShpParseParameter(bare, GeographicCRS.WGS84)).execute())
                .isInstanceOf(ShpParserValidationException.class);
        assertThat(bare).doesNotExist();
    }

    @Test
    void readsTheAttributesOfEveryFeatureAndTheFieldDefinitions() throws Exception {
        Path shp = pointShapefile(dir, "attributes");

        // One map per feature, keyed by field name, with the geometry under the_geom as WKT.
        List<Map<String, Object>> rows = ShapefileAttribute.fromShpFile(shp);

        assertThat(rows).hasSize(2);
        assertThat(rows).extracting(row -> row.get("name")).containsExactlyInAnyOrder("east", "origin");
        assertThat(rows.get(0)).containsOnlyKeys("the_geom", "count", "name");
        assertThat((String) rows.get(0).get("the_geom")).startsWith("POINT");
        // The same-named class in vector.attribute must return equal rows.
        assertThat(cn.cyvedor.lgis.vector.attribute.ShapefileAttribute.fromShpFile(shp)).isEqualTo(rows);

        ShapefileDataStore dataStore = new ShapefileDataStore(shp.toUri().toURL());
        // The true flag leaves the geometry out, giving two definitions; false includes it and
        // gives three.
        assertThat(ShapefileAttribute.attributeFieldDefFrom(dataStore, true)).extracting("name", "type")
                .containsExactly(tuple("count", "integer"), tuple("name", "string"));
        assertThat(ShapefileAttribute.attributeFieldDefFrom(dataStore, false)).hasSize(3);

        // A .dbf path is refused, and each ShapefileAttribute class throws the exception type from
        // its own package.
        assertThatThrownBy(() -> ShapefileAttribute.fromShpFile(dir.resolve("attributes.dbf")))
                .isInstanceOf(cn.cyvedor.lgis.vector.excption.IncorrectFileFormatException.class);
        assertThatThrownBy(() -> cn.cyvedor.lgis.vector.attribute.ShapefileAttribute.fromShpFile(dir.resolve("attributes.dbf")))
                .isInstanceOf(cn.cyvedor.lgis.vector.attribute.excption.IncorrectFileFormatException.class);
    }
}
