/*
 * Wraps GeoTools coordinate reference system operations. transform finds a math transform between
 * two systems and applies it to a JTS geometry, and equals compares two systems while ignoring
 * their metadata.
 */
package cn.cyvedor.lgis.crs;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * 坐标系工具类
 */
public class CRSUtil {

    private CRSUtil() {
    }

    /**
     * 将几何对象从源坐标系投影转换到目标坐标系
     *
     * @param geometry  几何对象
     * @param sourceCrs 源坐标系
     * @param targetCrs 目标坐标系
     * @return 转换后的几何对象
     */
    public static Geometry transform(Geometry geometry, CoordinateReferenceSystem sourceCrs, CoordinateReferenceSystem targetCrs) {
        try {
            // lenient: 缺少基准面转换参数时仍然进行转换
            return JTS.transform(geometry, CRS.findMathTransform(sourceCrs, targetCrs, true));
        } catch (FactoryException | TransformException exception) {
            // Both checked exceptions become one unchecked IllegalArgumentException that keeps the
            // cause, so callers need no throws clause.
            throw new IllegalArgumentException("投影转换失败，" + exception.getMessage(), exception);
        }
    }

    /**
     * 判断两个坐标系是否相同（忽略元数据）
     */
    public static boolean equals(CoordinateReferenceSystem crs, CoordinateReferenceSystem otherCrs) {
        // Ignoring metadata means systems that differ only in names or identifiers still compare
        // equal.
        return CRS.equalsIgnoreMetadata(crs, otherCrs);
    }
}
