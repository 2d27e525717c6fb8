/*
 * Writes shapefiles for each geometry type through three paths and reads every result back to
 * check it. The paths are the WKT2*Converter classes, the two families of WKT generators, and
 * EsriGraphic2ShpGenerator. assertWritten compares geometries topologically, looks for one
 * expected attribute value and requires the CRS to be WGS84. fieldNames checks field order and how
 * names are cut. The refusal tests require a validation exception and, where checked, that no .shp
 * file is left behind.
 */
package cn.cyvedor.lgis.vector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.cyvedor.lgis.crs.CRSUtil;
import cn.cyvedor.lgis.tools.exception.ShpGeneratorValidationException;
import cn.cyvedor.lgis.tools.vector.generator.ShpField;
import cn.cyvedor.lgis.tools.vector.generator.ShpGenerator;
import cn.cyvedor.lgis.tools.vector.generator.graphic.EsriGraphic2ShpGenerator;
import cn.cyvedor.lgis.tools.vector.generator.graphic.EsriGraphic2ShpGeneratorParam;
import cn.cyvedor.lgis.tools.vector.generator.wkt.WKT2LineGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.WKT2MultiPointGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.WKT2MultiPolygonGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.WKT2PointGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.WKT2PolygonGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.Wkt2ShpGeneratorParam;
import cn.cyvedor.lgis.util.crs.GeographicCRS;
import cn.cyvedor.lgis.vector.converter.wkt2shp.ConverterParam;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2LineConverter;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2MultiPointConverter;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2MultiPolygonConverter;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2PointConverter;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2PolygonConverter;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2ShapefileConverter;
import cn.cyvedor.lgis.vector.converter.wkt2shp.exception.Wkt2ShapefileParameterValidationException;

import com.alibaba.fastjson2.JSONArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.type.AttributeDescriptor;

class ShapefileWritingTest {

    /**
     * Rows follow the order of the converter and generator lists below: point, line, polygon,
     * multipoint, multipolygon. The first polygon has a hole.
     */
    private static final String[][] WKT_BY_TYPE = {
            {"POINT (1 2)", "POINT (3 4)"},
            {"LINESTRING (0 0, 1 1)", "LINESTRING (2 2, 3 1)"},
            {"POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0), (1 1, 1 2, 2 2, 1 1))", "POLYGON ((5 5, 6 5, 6 6, 5 5))"},
            {"MULTIPOINT ((0 0), (1 1))", "MULTIPOINT ((2 2))"},
            {"MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 6, 5 5)))", "MULTIPOLYGON (((7 7, 8 7, 8 8, 7 7)))"}};

    @TempDir
    Path dir;

    /** Reads the written shapefile back through the project's reader and checks geometry, attributes and CRS. */
    private void assertWritten(Path shp, String[] wkt, String field, Object firstValue) throws Exception {
        // Rows come back through the project's reader, so the written file is checked the way
        // callers will read it.
        List<Map<String, Object>> rows = ShapefileAttribute.fromShpFile(shp);
        assertThat(rows).hasSize(wkt.length);
        WKTReader reader = new WKTReader();
        for (int index = 0; index < wkt.length; index++) {
            // The loop index is copied into a variable the lambda can capture.
            int original = index;
            // Each expected geometry must match some row under equalsTopo. This makes the check
            // independent of row order and of the vertex order or ring direction used in the file.
            assertThat(rows).anySatisfy(row -> assertThat(reader.read((String) row.get("the_geom")).equalsTopo(reader.read(wkt[original]))).isTrue());
        }
        // Only one value is checked, and only for presence in the column.
        assertThat(rows).extracting(row -> row.get(field)).contains(firstValue);
        // The CRS read back from the .prj must equal WGS84.
        assertThat(CRSUtil.equals(new ShapefileDataStore(shp.toUri().toURL()).getFeatureSource().getInfo().getCRS(), GeographicCRS.WGS84)).isTrue();
    }

    /** The attribute names of the written .dbf, read as UTF-8. */
    private static List<String> fieldNames(Path shp) throws Exception {
        ShapefileDataStore dataStore = new ShapefileDataStore(shp.toUri().toURL());
        // UTF-8 is set before reading the schema so that Chinese field names decode as written.
        dataStore.setCharset(StandardCharsets.UTF_8);
        return dataStore.getFeatureSource().getSchema().getAttributeDescriptors().stream().map(AttributeDescriptor::getLocalName).collect(Collectors.toList());
    }

    private static SortedMap<String, Object> values(Object name, Object count) {
        // TreeMap sorts "count" (c, U+0063) before "名称" (U+540D), which fixes the field order
        // expected in the test.
        return new TreeMap<>(Map.of("名称", name, "count", count));
    }

    @Test
    void wktConvertersWriteEachGeometryType() throws Exception {
        WKT2ShapefileConverter[] converters = {new WKT2PointConverter(), new WKT2LineConverter(), new WKT2PolygonConverter(),
                new WKT2MultiPointConverter(), new WKT2MultiPolygonConverter()};
        for (int type = 0; type < converters.length; type++) {
            Path shp = dir.resolve("converter" + type + ".shp");
            String[] wkt = WKT_BY_TYPE[type];
            // Both rows use the same keys with Integer counts, so they pass the converter's
            // consistency checks.
            converters[type].convert(shp, GeographicCRS.WGS84, List.of(new ConverterParam(wkt[0], values("first", 7)),
                    new ConverterParam(wkt[1], values("second", 8))));
            assertWritten(shp, wkt, "count", 7);
            // the_geom comes first, then the attributes in sorted key order.
            assertThat(fieldNames(shp)).containsExactly("the_geom", "count", "名称");
        }
    }

    @Test
    void wktConvertersRefuseBadWktMixedTypesAndMismatchedValues() {
        Path shp = dir.resolve("refused.shp");
        // The refused cases are malformed WKT, a point mixed with a line, a second row with
        // different keys, and a second count given as a String where the first is an Integer.
        List<List<ConverterParam>> refused = List.of(
                List.of(new ConverterParam("POINT (1", values("a", 1))),
                List.of(new ConverterParam("POINT (1 2)", values("a", 1)), new ConverterParam("LINESTRING (0 0, 1 1)", values("b", 2))),
                List.of(new ConverterParam("POINT (1 2)", values("a", 1)), new ConverterParam("POINT (3 4)", new TreeMap<>(Map.of("name", "b")))),
                List.of(new ConverterParam("POINT (1 2)", values("a", 1)), new ConverterParam("POINT (3 4)", values("b", "2"))));
        for (List<ConverterParam> params : refused) {
            assertThatThrownBy(() -> new WKT2PointConverter().convert(shp, GeographicCRS.WGS84, params))
                    .isInstanceOf(Wkt2ShapefileParameterValidationException.class);
        }
        // Failed validation leaves no .shp on disk.
        assertThat(shp).doesNotExist();
    }

    @Test
    void wktGeneratorsWriteEachGeometryTypeWithCutFieldNames() throws Exception {
        // The list holds ten constructors: five generators from tools.vector.generator.wkt and
        // five same-signature classes from vector.generator.wkt. index % 5 maps each to its WKT
        // row, e.g. index 7 becomes 2, the polygons.
        List<BiFunction<Path, Wkt2ShpGeneratorParam, ShpGenerator>> generators = List.of(
                WKT2PointGenerator::new, WKT2LineGenerator::new, WKT2PolygonGenerator::new, WKT2MultiPointGenerator::new, WKT2MultiPolygonGenerator::new,
                cn.cyvedor.lgis.vector.generator.wkt.WKT2PointConverter::new, cn.cyvedor.lgis.vector.generator.wkt.WKT2LineConverter::new,
                cn.cyvedor.lgis.vector.generator.wkt.WKT2PolygonConverter::new, cn.cyvedor.lgis.vector.generator.wkt.WKT2MultiPointConverter::new,
                cn.cyvedor.lgis.vector.generator.wkt.WKT2MultiPolygonConverter::new);
        // The field names are longer than the written names expected below. "population_total"
        // becomes "populatio", and "ab名称字段" becomes "ab名称". That is 8 bytes in UTF-8, whereas
        // keeping 字 would make 11.
        List<ShpField> fields = List.of(new ShpField("population_total", "人口", Long.class), new ShpField("ab名称字段", "名称", String.class));
        for (int index = 0; index < generators.size(); index++) {
            Path shp = dir.resolve("generator" + index + ".shp");
            String[] wkt = WKT_BY_TYPE[index % 5];
            // Value maps are keyed by field name, and the Long values match the Long.class field
            // type.
            generators.get(index).apply(shp, new Wkt2ShpGeneratorParam(List.of(wkt),
                    List.of(Map.of("ab名称字段", "甲", "population_total", 100L), Map.of("ab名称字段", "乙", "population_total", 200L)),
                    fields, GeographicCRS.WGS84)).run();
            // The value is looked up under the cut name, since that is what the .dbf holds.
            assertWritten(shp, wkt, "populatio", 100L);
            assertThat(fieldNames(shp)).containsExactly("the_geom", "populatio", "ab名称");
        }
    }

    @Test
    void wktGeneratorsRefuseBadWktMixedTypesAndMissingOrMistypedValues() {
        Path shp = dir.resolve("refused.shp");
        // A single Integer field is what the refused cases below break.
        List<ShpField> fields = List.of(new ShpField("count", "count", Integer.class));
        // The refused cases are malformed WKT, a point mixed with a multipoint, two geometries
        // with one value map, a map without "count", and text for the Integer field.
        List<Wkt2ShpGeneratorParam> refused = List.of(
                new Wkt2ShpGeneratorParam(List.of("POINT (1"), List.of(Map.of("count", 1)), fields, GeographicCRS.WGS84),
                new Wkt2ShpGeneratorParam(List.of("POINT (1 2)", "MULTIPOINT ((1 2))"), List.of(Map.of("count", 1), Map.of("count", 2)), fields, GeographicCRS.WGS84),
                new Wkt2ShpGeneratorParam(List.of("POINT (1 2)", "POINT (3 4)"), List.of(Map.of("count", 1)), fields, GeographicCRS.WGS84),
                new Wkt2ShpGeneratorParam(List.of("POINT (1 2)"), List.of(Map.of("other", 1)), fields, GeographicCRS.WGS84),
                new Wkt2ShpGeneratorParam(List.of("POINT (1 2)"), List.of(Map.of("count", "many")), fields, GeographicCRS.WGS84));
        for (Wkt2ShpGeneratorParam param : refused) {
            // These generators are refused when run() is called, not at construction.
            assertThatThrownBy(() -> new WKT2PointGenerator(shp, param).run()).isInstanceOf(ShpGeneratorValidationException.class);
        }
        assertThat(shp).doesNotExist();
    }

    /**
     * Wraps each Esri geometry JSON in a graphic with the same attributes. built_date is date-like
     * text, which the Date field is expected to turn into a date.
     */
    private static JSONArray graphics(String... geometries) {
        JSONArray graphics = new JSONArray();
        for (String geometry : geometries) {
            graphics.add(com.alibaba.fastjson2.JSON.parseObject("{\"geometry\": " + geometry
                    + ", \"attributes\": {\"name\": \"道路\", \"built_date\": \"2024-05-06\"}}"));
        }
        return graphics;
    }

    @Test
    void esriGraphicsBecomeShapefilesWithDateLikeTextAsDates() throws Exception {
        String srs = "\"spatialReference\": {\"wkid\": 4326}";
        // Each pair holds an Esri geometry and its expected WKT. The last polygon's second ring
        // becomes a hole.
        String[][] cases = {
                {"{\"type\": \"point\", \"x\": 114.3, \"y\": 30.5, " + srs + "}", "POINT (114.3 30.5)"},
                {"{\"type\": \"polyline\", \"paths\": [[[0, 0], [1, 1]]], " + srs + "}", "LINESTRING (0 0, 1 1)"},
                {"{\"type\": \"polygon\", \"rings\": [[[0, 0], [0, 1], [1, 1], [0, 0]]], " + srs + "}", "POLYGON ((0 0, 0 1, 1 1, 0 0))"},
                {"{\"type\": \"polygon\", \"rings\": [[[0, 0], [0, 4], [4, 4], [4, 0], [0, 0]], [[1, 1], [2, 1], [2, 2], [1, 1]]], " + srs + "}",
                        "POLYGON ((0 0, 0 4, 4 4, 4 0, 0 0), (1 1, 2 1, 2 2, 1 1))"}};
        List<ShpField> fields = List.of(new ShpField("name", "名称", String.class), new ShpField("built_date", "建成日期", Date.class));
        // The expected value is midnight in the system default zone on the day given in the
        // attribute text.
        Date builtDate = Date.from(LocalDate.of(2024, 5, 6).atStartOfDay(ZoneId.systemDefault()).toInstant());
        for (int index = 0; index < cases.length; index++) {
            String[] graphic = cases[index];
            Path shp = dir.resolve("graphic" + index + ".shp");
            new EsriGraphic2ShpGenerator(shp, new EsriGraphic2ShpGeneratorParam(graphics(graphic[0]), fields, GeographicCRS.WGS84)).run();
            // Each case writes a single graphic, so one expected WKT is enough.
            assertWritten(shp, new String[] {graphic[1]}, "built_date", builtDate);
        }
    }

    @Test
    void esriGraphicsRefuseAnEmptyListMixedTypesAndMissingParts() {
        Path shp = dir.resolve("refused.shp");
        List<ShpField> fields = List.of(new ShpField("name", "名称", String.class));
        String point = "{\"type\": \"point\", \"x\": 1, \"y\": 2, \"spatialReference\": {\"wkid\": 4326}}";
        // The refused cases are an empty array, a point mixed with a polygon, a graphic without
        // geometry, and a graphic without attributes.
        List<JSONArray> refused = List.of(new JSONArray(),
                graphics(point, "{\"type\": \"polygon\", \"rings\": [[[0, 0], [0, 1], [1, 1], [0, 0]]]}"),
                JSONArray.of(com.alibaba.fastjson2.JSONObject.of("attributes", Map.of("name", "a"))),
                JSONArray.of(com.alibaba.fastjson2.JSONObject.of("geometry", com.alibaba.fastjson2.JSON.parseObject(point))));
        for (JSONArray graphics : refused) {
            // The Esri generator is refused already in its constructor, before run() is reached.
            assertThatThrownBy(() -> new EsriGraphic2ShpGenerator(shp, new EsriGraphic2ShpGeneratorParam(graphics, fields, GeographicCRS.WGS84)))
                    .isInstanceOf(ShpGeneratorValidationException.class);
        }
    }
}
