package cn.cyvedor.lgis.tools.vector.util;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

public class WKTUtil {
    private WKTUtil() {}

    // 将 WKT 字符串数组转换为单个 WKT 字符串
    public static String asOne(List<String> wktList) {
        // A single element is returned unchanged. An empty list fails at get(0) with
        // IndexOutOfBoundsException.
        if (wktList.size() == 1) {
            return wktList.get(0);
        }
        // The type comes from the first element only, so every element is treated as that type.
        String wktType = extractWktType(wktList.get(0));
        assert wktType != null;
        List<String> wktContentList = new ArrayList<>();
        // Each single part's content is wrapped in its own parentheses, e.g. "POINT (1 2)" and
        // "POINT (3 4)" give "MULTIPOINT ((1 2), (3 4))"; lines and polygons likewise give a
        // MULTILINESTRING and a MULTIPOLYGON.
        if (wktType.trim().toUpperCase().matches("POINT|LINESTRING|POLYGON")) {
            for (String wkt : wktList) {
                wktContentList.add(String.format("(%s)", extractWktContent(wkt)));
            }
            return String.format("MULTI%s (%s)", wktType.trim().toUpperCase(), String.join(", ", wktContentList));
        }
        for (String wkt : wktList) {
            wktContentList.add(extractWktContent(wkt));
        }
        return String.format("%s (%s)", wktType, String.join(", ", wktContentList));
    }
    /**
     * 提取 WKT 字符串中的内容部分
     *
     * @param wkt 完整的 WKT 字符串，例如 "POINT (113.942054 29.250418)"
     * @return 内容部分，例如 "113.942054 29.250418"
     */
    private static String extractWktContent(String wkt) {
        // The greedy match runs from the first '(' to the last ')', so inner rings keep their
        // parentheses. It returns null when the text has no parentheses.
        String reg = "(?<=\\().*(?=\\))";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(wkt);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }
    /**
     * 提取 WKT 字符串中的类型部分
     *
     * @param wkt 完整的 WKT 字符串，例如 "POINT (113.942054 29.250418)"
     * @return 类型部分（含左括号前的空格），例如 "POINT "
     */
    private static String extractWktType(String wkt) {
        // The reluctant match stops at the first '(' and keeps the trailing space.
        String reg = ".*?(?=\\()";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(wkt);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Base64 编码的 WKB 字符串列表转换合并为单个 WKT 字符串
     *
     * @param wkbGeometries Base64 编码的 WKB 字符串列表
     * @return 合并后的 WKT 字符串
     * @throws ParseException 当 WKB 字符串解析失败时抛出
     */
    public static String mergeWkb2Wkt(List<String> wkbGeometries) throws ParseException {
        GeometryFactory geometryFactory = new GeometryFactory();
        WKBReader wkbReader = new WKBReader(geometryFactory);
        // 创建多边形列表
        List<Polygon> polygons = new ArrayList<>();
        // 遍历 WKB 字符串列表
        for (String wkb : wkbGeometries) {
            // 将 WKB 字符串转换为 Geometry
            byte[] wkbBytes = Base64.getDecoder().decode(wkb);
            Geometry geometry = wkbReader.read(wkbBytes);

            // Only plain Polygons are kept. Other geometry types are silently dropped, and no
            // polygons give "MULTIPOLYGON EMPTY".
            if (geometry instanceof Polygon) {
                polygons.add((Polygon) geometry);
            }
        }
        // 将多边形列表转换为多面
        MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[0]));
        // 将多面转换为 WKT 字符串
        return multiPolygon.toText();
    }
}
