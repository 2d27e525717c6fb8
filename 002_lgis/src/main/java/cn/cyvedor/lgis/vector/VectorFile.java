package cn.cyvedor.lgis.vector;

import cn.cyvedor.lgis.exception.ShapefileParseException;
import cn.cyvedor.lgis.vector.params.GeojsonResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 矢量文件
 */
public abstract class VectorFile {

    static {
        // Set in a static block so it is in place before any CRS is built. It forces x/y
        // (longitude-first) axis order, and the setting is JVM-wide, affecting every GeoTools use
        // in the process.
        System.setProperty("org.geotools.referencing.forceXY", "true");
    }

    /**
     * 执行对原始文件的校验流程，包括文件格式校验、必要文件校验等
     *
     * @param path .shp文件或zip压缩包路径
     */
    protected abstract void executeValidityVerification(Path path);

    /**
     * 将空间文件解析为WKT
     *
     * @param path      文件
     * @param targetCrs 目标投影坐标系
     * @return WKT
     */
    public List<String> parseAsWkt(Path path, CoordinateReferenceSystem targetCrs) {
        try {
            // Validation fills the state the executor reads, so both must run in this order within
            // the same call.
            executeValidityVerification(path);

            return parseAsWktExecutor(targetCrs);
        } catch (IOException exception) {
            // Only IOException is wrapped; validation exceptions are unchecked and propagate
            // unchanged.
            throw new ShapefileParseException("空间文件转为WKT时失败了，可能原因：" + exception.getMessage());
        } finally {
            // Temporary files are removed after success, validation failure and parse failure
            // alike.
            deleteTempDir();
        }
    }

    /**
     * 将空间文件解析为GeoJSON
     *
     * @param path      文件
     * @param targetCrs 目标投影坐标系
     * @return GeoJSON
     */
    public List<GeojsonResponse> parseAsGeojson(Path path, CoordinateReferenceSystem targetCrs) {
        try {
            executeValidityVerification(path);

            return parseAsGeojsonExecutor(targetCrs);
        } catch (IOException exception) {
            throw new ShapefileParseException("空间文件转为GeoJSON时失败了，可能原因：" + exception.getMessage());
        } finally {
            deleteTempDir();
        }
    }

    /**
     * 解析为WKT执行器
     *
     * @param targetCrs 目标投影坐标系
     * @return WKT
     * @throws IOException IO异常
     */
    public abstract List<String> parseAsWktExecutor(CoordinateReferenceSystem targetCrs) throws IOException;

    /**
     * 解析为GeoJSON执行器
     *
     * @param targetCrs 目标投影坐标系
     * @return GeoJSON
     * @throws IOException IO异常
     */
    public abstract List<GeojsonResponse> parseAsGeojsonExecutor(CoordinateReferenceSystem targetCrs) throws IOException;

    /**
     * 清除相关临时文件
     */
    protected abstract void deleteTempDir();
}
