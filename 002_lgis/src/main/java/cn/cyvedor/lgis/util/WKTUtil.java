package cn.cyvedor.lgis.util;

import org.geotools.geometry.jts.WKTWriter2;
import org.locationtech.jts.geom.Geometry;

public class WKTUtil {

    private WKTUtil() {
    }

    /**
     * 将 Geometry 对象转换为 WKT 字符串
     *
     * @param geometry Geometry 对象
     * @return WKT 字符串
     */
    public static String geometry2wkt(Geometry geometry) {
        // A fresh writer per call keeps this helper free of shared mutable state.
        WKTWriter2 wktWriter = new WKTWriter2();
        return wktWriter.write(geometry);
    }
}
