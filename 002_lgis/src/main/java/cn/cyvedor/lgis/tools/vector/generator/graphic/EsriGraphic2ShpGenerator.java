/*
 * Turns a list of Esri-style JSON features, each holding "geometry" and "attributes", into the
 * content that the shapefile template writes. The constructor checks every element and records the
 * shared geometry type. That type later picks both the JTS class for the geometry column and the
 * converter used for each geometry. buildGeneratorContent shortens field names, collects one value
 * map per element keyed by the shortened names, and turns each geometry into WKT for JTS to read.
 * The three lists follow the same element order, so index i of each refers to the same feature.
 */
package cn.cyvedor.lgis.tools.vector.generator.graphic;

import cn.cyvedor.lgis.tools.exception.ShpGeneratorValidationException;
import cn.cyvedor.lgis.tools.util.DateUtil;
import cn.cyvedor.lgis.tools.vector.generator.GeneratorContent;
import cn.cyvedor.lgis.tools.vector.generator.ShpField;
import cn.cyvedor.lgis.tools.vector.generator.ShpGenerator;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Esri Graphic GeoJSON 转 Shp 工具类
 * <pre>
 *     字符串类型的属性值会尝试转换成时间类型
 * </pre>
 *
 */
public class EsriGraphic2ShpGenerator extends ShpGenerator {

    /**
     * 几何类型，从输入数据中读取并校验是否一致
     * 这个使用的是 Esri 的
     * 点 point
     * 线 polyline
     * 多边形 polygon
     */
    private String geometryType;

    /**
     * 生成参数
     */
    private final EsriGraphic2ShpGeneratorParam generatorParam;

    /**
     * Validation runs at construction, so geometryType is already set when run() calls
     * geometryType() and builds geometries.
     */
    public EsriGraphic2ShpGenerator(Path shpFilePath,
                                    EsriGraphic2ShpGeneratorParam generatorParam) {
        super(shpFilePath);
        this.generatorParam = generatorParam;
        // 验证生成参数是否正确
        validateGeneratorParam();
    }

    /**
     * 验证生成参数是否正确
     */
    private void validateGeneratorParam() {
        JSONArray geojsonList = this.generatorParam.getGeojsonList();
        if (geojsonList.isEmpty()) {
            throw new ShpGeneratorValidationException("GeoJSON数据列表不可为空，请检查输入数据");
        }
        for (Object item : geojsonList) {
            // Each element must be a JSON object, or the cast fails.
            JSONObject geojson = (JSONObject) item;
            validateAttributeField(geojson);
            if (geojson.containsKey("geometry")) {
                JSONObject geometry = geojson.getJSONObject("geometry");
                // A geometry without a type leaves geometryType unchanged. If no element has one,
                // it stays null and the check after the loop refuses the input.
                if (geometry.containsKey("type")) {
                    // Types are compared ignoring case against the one seen before; the stored
                    // value takes the latest element's spelling.
                    if (this.geometryType != null && !this.geometryType.equalsIgnoreCase(geometry.getString("type"))) {
                        throw new ShpGeneratorValidationException("GeoJSON几何类型不一致，请检查输入参数");
                    }
                    this.geometryType = geometry.getString("type");

                }
            } else {
                throw new ShpGeneratorValidationException("geometry字段不可为空，请检查输入数据");
            }
        }
        if (this.geometryType == null) {
            throw new ShpGeneratorValidationException("GeoJSON几何类型不可为空，请检查输入数据");
        }
    }

    /**
     * 验证属性
     *
     * @param geojson geojson 数据
     */
    private void validateAttributeField(JSONObject geojson) {
        if (!geojson.containsKey("attributes")) {
            throw new ShpGeneratorValidationException("attributes字段不可为空，请检查输入数据");
        }
    }

    /**
     * Called once by run(), before validation, so validation applies to the shortened names and
     * converted values built here.
     */
    @Override
    protected GeneratorContent buildGeneratorContent() {
        // 坐标系
        CoordinateReferenceSystem crs = this.generatorParam.getCrs();

        // 属性字段，提前将名称缩短，以免后面处理麻烦
        List<ShpField> fieldList = changeFieldNameLength();

        //转换后的属性
        List<HashMap<String, Object>> valueList = geojsonValueListFromGeneratorParam();

        //转换后的空间数据
        List<Geometry> geometryList = geojsonGeneratorParam2Geometry();
        return new GeneratorContent(geometryList, fieldList, valueList, crs);
    }

    /**
     * 缩短字段名称
     *
     * @return 缩短后的字段
     */
    private List<ShpField> changeFieldNameLength() {
        // Alias and type carry over unchanged; only the name is cut, by the same rule applied to
        // the value keys.
        return this.generatorParam.getFieldList().stream()
                .map(item -> new ShpField(cutFieldName(item.getName()), item.getAlias(), item.getType()))
                .collect(Collectors.toList());
    }

    /**
     * 获取geojson属性值
     *
     * @return geojson属性值
     */
    private List<HashMap<String, Object>> geojsonValueListFromGeneratorParam() {
        List<HashMap<String, Object>> geojsonValueList = new ArrayList<>();
        JSONArray geojsonList = this.generatorParam.getGeojsonList();
        for (JSONObject geojson : geojsonList.toArray(JSONObject.class)) {
            // A LinkedHashMap keeps keys in field order.
            HashMap<String, Object> geojsonValue = new LinkedHashMap<>();
            JSONObject geojsonAttribute = geojson.getJSONObject("attributes");
            for (ShpField shpField : this.generatorParam.getFieldList()) {
                String fieldName = shpField.getName();
                // The lookup uses the full name from the parameters, because the input attributes
                // carry uncut names. A missing attribute gives null, which the base validation
                // rejects.
                Object fieldValue = geojsonAttribute.get(fieldName);
                /*
                  String 类型需要进行日期转换
                */
                if (fieldValue != null && fieldValue.getClass().equals(String.class)) {
                    // A string becomes a Date only when DateUtil.parse returns one; otherwise the
                    // original text is kept.
                    Date date = DateUtil.parse((String) fieldValue);
                    if (date != null) {
                        fieldValue = date;
                    }
                }

                // The key is cut only after the lookup, matching the names produced by
                // changeFieldNameLength.
                fieldName = cutFieldName(fieldName);
                // If two field names cut to the same key, the later value replaces the earlier
                // one. The map then has fewer keys than there are fields, and validateAttr refuses
                // it.
                geojsonValue.put(fieldName, fieldValue);
            }
            geojsonValueList.add(geojsonValue);
        }
        return geojsonValueList;
    }

    /**
     * geojson 数据转化成 Geometry
     *
     * @return Geometry集合
     */
    private List<Geometry> geojsonGeneratorParam2Geometry() {
        // Keeps the input order, so each geometry lines up with the value map at the same index.
        return Arrays.stream(this.generatorParam.getGeojsonList().toArray())
                .map(item -> fromGeometryJsonObject((JSONObject) item))
                .collect(Collectors.toList());
    }

    /**
     * 从 geometry 字段生成 Geometry
     *
     * @param geojson geojson
     * @return Geometry
     */
    private Geometry fromGeometryJsonObject(JSONObject geojson) {
        try {
            JSONObject geometry = geojson.getJSONObject("geometry");
            // Only the exact strings point, polyline and polygon are handled; any other value
            // throws.
            return switch (this.geometryType) {
                case "point" -> toPoint(geometry);
                case "polyline" -> toLine(geometry);
                case "polygon" -> toPolygon(geometry);
                default -> throw new ShpGeneratorValidationException("请检查几何类型");
            };
        } catch (ParseException e) {
            // A WKT parse failure is reported as a validation error.
            throw new ShpGeneratorValidationException("geometry转换失败，请检查输入数据");
        }
    }

    /**
     * 点要素转化为 Geometry
     *
     * @param geometryJson Geometry属性
     * @return 点要素
     * @throws ParseException 解析异常
     */
    private Geometry toPoint(JSONObject geometryJson) throws ParseException {
        // Coordinates are read as text and placed into WKT: x 120.5 and y 30.2 give POINT(120.5
        // 30.2).
        String wkt = String.format("POINT(%s %s)", geometryJson.getString("x"), geometryJson.getString("y"));
        // The wkid only becomes the geometry's SRID; the shapefile CRS comes from the parameters
        // instead.
        int wkid = geometryJson.getJSONObject("spatialReference").getIntValue("wkid");
        return this.wkt2geometry(wkt, wkid);
    }

    /**
     * 转换 Esri 折线 Geometry 为 Geometry
     *
     * @param geometryJson geometry数据
     * @return 线 Geometry
     * @throws ParseException 解析异常
     */
    private Geometry toLine(JSONObject geometryJson) throws ParseException {
        List<String> wholePathList = new ArrayList<>();
        JSONArray paths = geometryJson.getJSONArray("paths");
        for (int i = 0; i < paths.size(); i++) {
            JSONArray path = paths.getJSONArray(i);
            List<String> tempPathList = new ArrayList<>();
            for (int j = 0; j < path.size(); j++) {
                JSONArray point = path.getJSONArray(j);
                tempPathList.add(String.format("%s %s", point.getString(0), point.getString(1)));
            }
            // Each path becomes a parenthesised coordinate list: [[0,0],[1,1]] gives (0 0, 1 1).
            wholePathList.add(String.format("(%s)", StringUtils.join(tempPathList, ", ")));
        }
        String lineWkt;
        // One path gives LINESTRING(0 0, 1 1); two or more give MULTILINESTRING((...), (...)).
        if (wholePathList.size() == 1) {
            lineWkt = String.format("LINESTRING%s", wholePathList.get(0));
        } else {
            lineWkt = String.format("MULTILINESTRING(%s)", StringUtils.join(wholePathList, ", "));
        }
        int wkid = geometryJson.getJSONObject("spatialReference").getIntValue("wkid");
        return this.wkt2geometry(lineWkt, wkid);
    }

    /**
     * 转换 Esri 多边形 Geometry 为 Geometry
     *
     * @param geometryJson geometry数据
     * @return 多边形 Geometry
     */
    private Geometry toPolygon(JSONObject geometryJson) throws ParseException {
        List<String> wholePathList = new ArrayList<>();
        JSONArray rings = geometryJson.getJSONArray("rings");
        for (int i = 0; i < rings.size(); i++) {
            JSONArray ring = rings.getJSONArray(i);
            List<String> tempPathList = new ArrayList<>();
            for (int j = 0; j < ring.size(); j++) {
                JSONArray point = ring.getJSONArray(j);
                tempPathList.add(String.format("%s %s", point.getString(0), point.getString(1)));
            }

            wholePathList.add(String.format("(%s)", StringUtils.join(tempPathList, ", ")));
        }
        String polygonWkt;
        if (wholePathList.size() == 1) {
            // One ring [[0,0],[1,0],[1,1],[0,0]] gives POLYGON((0 0, 1 0, 1 1, 0 0)); JTS requires
            // each ring to end at its first point.
            polygonWkt = String.format("POLYGON(%s)", wholePathList.get(0));
        } else {
            // Several rings give one polygon: the first ring is its shell, the others its holes.
            polygonWkt = String.format("POLYGON(%s)", StringUtils.join(wholePathList, ", "));
        }
        int wkid = geometryJson.getJSONObject("spatialReference").getIntValue("wkid");
        return wkt2geometry(polygonWkt, wkid);

    }

    /**
     * 转换 wkt 为 Geometry
     *
     * @param wkt wkt数据
     * @param wkid wkid 数据
     * @return Geometry
     * @throws ParseException 解析异常
     */
    private Geometry wkt2geometry(String wkt, int wkid) throws ParseException {
        GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory();
        WKTReader reader = new WKTReader(geometryFactory);
        Geometry geometry = reader.read(wkt);
        // The SRID is set after parsing because the WKT text carries no spatial reference.
        geometry.setSRID(wkid);
        return geometry;
    }

    @Override
    protected Class<?> geometryType() {
        // The returned class types the_geom column and drives the exact class check in validation,
        // so it must match what the converters produce.
        return switch (this.geometryType) {
            case "point" -> Point.class;
            case "polyline" -> LineString.class;
            case "polygon" -> Polygon.class;
            default -> throw new ShpGeneratorValidationException("请检查几何类型");
        };
    }
}
