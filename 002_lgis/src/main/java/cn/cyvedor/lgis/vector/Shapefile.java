/*
 * Validates a Shapefile given as a .shp file or a .zip archive, then reprojects each layer's
 * features to the target CRS and renders them as WKT or GeoJSON. Validation fills zipExtractDir
 * and shpFileList, which both executors and deleteTempDir read later, so an executor must only run
 * after executeValidityVerification on the same instance. VectorFile.parseAsWkt and parseAsGeojson
 * keep that order and call deleteTempDir in a finally block. For each listed .shp a
 * ShapefileDataStore is opened with the charset detected from its DBF, read, and disposed, giving
 * one result per .shp in list order.
 */
package cn.cyvedor.lgis.vector;

import cn.cyvedor.lgis.crs.CRSUtil;
import cn.cyvedor.lgis.exception.ShapefileValidationException;
import cn.cyvedor.lgis.file.FileType;
import cn.cyvedor.lgis.file.FileUtil;
import cn.cyvedor.lgis.vector.params.GeojsonResponse;
import cn.cyvedor.lgis.vector.parser.ShpAttributeField;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.geometry.jts.WKTWriter2;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 用于处理Shapefile的工具类。支持.shp文件或包含同名称的.shp和其他必要文件的.zip文件的操作。
 * <p>
 * Shapefile时用于描述要素地理位置和属性信息的一种文件格式，通常包含以下文件：<br>
 * .shp - 存储要素几何信息的主文件<br>
 * .shx - 索引文件<br>
 * .dbf - dBase数据库文件，用于存储属性信息<br>
 * .prj - 投影定义文件<br>
 */
public class Shapefile extends VectorFile {

    /**
     * 用于存放提取.zip文件的目录路径
     */
    private Path zipExtractDir;

    /**
     * 需要解析的.shp文件列表
     */
    private List<Path> shpFileList;

    /**
     * 是否为多个shp文件集合
     */
    private final boolean isMultiShp;

    /**
     * 除.shp外其余必要的文件类型
     */
    private static final List<FileType> OTHER_REQUIRED_FILE_TYPES = Arrays.asList(FileType.DBF, FileType.SHX,
            FileType.PRJ);

    /**
     * With isMultiShp false a zip may hold at most one .shp; with true any number passes. A zip
     * holding no .shp passes with an empty list, so both executors then return empty lists.
     */
    public Shapefile(boolean isMultiShp) {
        this.isMultiShp = isMultiShp;
    }

    /**
     * 执行对原始文件的校验流程，包括文件格式校验、必要文件校验等
     *
     * @param path .shp文件或zip压缩包路径
     */
    @Override
    protected void executeValidityVerification(Path path) {
        // Dispatch is by exact equality with the FileType values; anything that is neither ZIP nor
        // SHP is rejected.
        String fileExtension = FileUtil.getFileExtension(path);
        if (Objects.equals(fileExtension, FileType.ZIP.getValue())) {
            executeValidityVerificationWhenFileIsZip(path);
        } else if (Objects.equals(fileExtension, FileType.SHP.getValue())) {
            executeValidityVerificationWhenFileIsShp(path);
        } else {
            throw new ShapefileValidationException("请输入有效的Shapefile压缩包或者.shp文件");
        }
    }

    /**
     * 进行zip文件合理性校验
     *
     * @param path zip文件路径
     */
    private void executeValidityVerificationWhenFileIsZip(Path path) {
        try {
            // The extraction directory is stored before any check can fail, so the deleteTempDir
            // call in VectorFile's finally block can still remove it when a later check throws.
            zipExtractDir = FileUtil.extractZipFileToTemp(path);

            shpFileList = FileUtil.getFileByFileExtension(zipExtractDir, FileType.SHP.getValue());

            // For example, two .shp files in the archive with isMultiShp false fail here, before
            // any sibling file is checked.
            if (!isMultiShp && shpFileList.size() > 1) {
                throw new ShapefileValidationException("Shapefile压缩包格式校验失败，请确保该文件仅包含一个.shp文件");
            }

            // Every .shp must have its own DBF, SHX and PRJ siblings; the first missing one aborts
            // validation for the whole archive.
            for (Path shpPath : shpFileList) {
                checkOtherRequiredFiles(shpPath);
            }

        } catch (IOException ioException) {
            // IOExceptions from extraction or file search are rethrown as validation failures,
            // with the exception's toString appended to the message.
            throw new ShapefileValidationException("Shapefile压缩包格式校验失败，" + ioException);
        }
    }

    /**
     * 当文件为.shp时必要文件存在性校验
     *
     * @param path .shp文件路径
     */
    private void executeValidityVerificationWhenFileIsShp(Path path) {
        try {
            // The sibling check runs first, so shpFileList is only assigned once the DBF, SHX and
            // PRJ files are found; a .shp input never sets zipExtractDir.
            checkOtherRequiredFiles(path);
            shpFileList = Collections.singletonList(path);
        } catch (IOException ioException) {
            throw new ShapefileValidationException("Shapefile格式校验失败，" + ioException);
        }
    }

    /**
     * 校验除.shp外其余必要文件的合法性
     *
     * @param shpPath .shp文件路径
     * @throws IOException IO异常
     */
    private void checkOtherRequiredFiles(Path shpPath) throws IOException {
        // Each required name is the .shp base name followed by the FileType value, searched in the
        // .shp's own directory. Only presence is tested, in the order DBF, SHX, PRJ, so a missing
        // DBF is reported even when SHX is also absent.
        Path parentDir = shpPath.getParent();
        String shpFilename = FileUtil.getFileNameWithoutExtension(shpPath);

        for (FileType requiredFileType : OTHER_REQUIRED_FILE_TYPES) {
            String requiredFileName = String.format("%s%s", shpFilename, requiredFileType.getValue());

            List<Path> requiredFilePathList = FileUtil.getFileByFileName(parentDir, requiredFileName, false);

            if (requiredFilePathList.isEmpty()) {
                throw new ShapefileValidationException(String.format("Shapefile格式校验失败，%s文件不存在", requiredFileName));
            }
        }
    }

    /**
     * 解析为WKT执行器
     *
     * @param targetCrs 目标投影坐标系
     * @return WKT
     */
    @Override
    public List<String> parseAsWktExecutor(CoordinateReferenceSystem targetCrs) throws IOException {
        // Builds one WKT string per .shp in shpFileList order; all geometries are read into memory
        // first, so the store can be disposed before the WKT text is written.
        List<String> wktResponseList = new ArrayList<>();

        for (Path shpFilePath : shpFileList) {

            ShapefileDataStore shapefileDataStore = createDataStore(shpFilePath);

            List<Geometry> geometryList = readAndTransformGeometry(shapefileDataStore, targetCrs);

            shapefileDataStore.dispose();

            String wkt = simpleFeatureCollection2Wkt(geometryList);

            wktResponseList.add(wkt);
        }

        return wktResponseList;
    }

    /**
     * 读取Shapefile数据并投影转换
     *
     * @param shapefileDataStore Shapefile数据存储
     * @param targetCrs          目标投影坐标系
     * @return 转换后的几何对象集合
     * @throws IOException IO异常
     */
    private List<Geometry> readAndTransformGeometry(ShapefileDataStore shapefileDataStore, CoordinateReferenceSystem targetCrs) throws IOException {
        List<Geometry> geometryList = new ArrayList<>();
        try (SimpleFeatureIterator iterator = shapefileDataStore.getFeatureSource().getFeatures().features()) {

            while (iterator.hasNext()) {
                SimpleFeature simpleFeature = iterator.next();

                Geometry geometry = transform(simpleFeature, targetCrs);

                geometryList.add(geometry);
            }
        }

        return geometryList;
    }

    /**
     * 将{@link Geometry}集合转换为WKT字符串
     *
     * @param geometryList 几何对象集合
     * @return WKT字符串
     */
    private String simpleFeatureCollection2Wkt(List<Geometry> geometryList) {
        GeometryFactory geometryFactory = new GeometryFactory();
        // All geometries of one layer are wrapped in a single GeometryCollection, so the result is
        // one WKT string per layer, e.g. three polygons become one GEOMETRYCOLLECTION with three
        // members; an empty layer gives an empty collection.
        GeometryCollection geometryCollection = geometryFactory.createGeometryCollection(geometryList.toArray(new Geometry[0]));

        WKTWriter2 wktWriter2 = new WKTWriter2();
        return wktWriter2.write(geometryCollection);
    }

    /**
     * 解析为GeoJSON执行器
     *
     * @param targetCrs 目标投影坐标系
     * @return GeoJSON
     */
    @Override
    public List<GeojsonResponse> parseAsGeojsonExecutor(CoordinateReferenceSystem targetCrs) throws IOException {
        List<GeojsonResponse> geojsonResponseList = new ArrayList<>();

        for (Path shpFilePath : shpFileList) {
            ShapefileDataStore shapefileDataStore = createDataStore(shpFilePath);

            SimpleFeatureCollection simpleFeatureCollection = readAndTransformSimpleFeature(shapefileDataStore, targetCrs);

            String geojson = simpleFeatureCollection2Json(simpleFeatureCollection);

            // Field definitions are read from the schema with the_geom excluded, while the store
            // is still open, before dispose.
            List<ShpAttributeField> shapefileAttributeFieldDef = ShapefileAttribute.attributeFieldDefFrom(shapefileDataStore, true);
            shapefileDataStore.dispose();

            GeojsonResponse geojsonResponse = new GeojsonResponse(geojson, shapefileAttributeFieldDef);

            geojsonResponseList.add(geojsonResponse);
        }

        return geojsonResponseList;
    }

    /**
     * 读取Shapefile数据并投影转换
     *
     * @param shapefileDataStore Shapefile数据存储
     * @param targetCrs          目标投影坐标系
     * @return 转换后的要素集合
     * @throws IOException IO异常
     */
    private SimpleFeatureCollection readAndTransformSimpleFeature(ShapefileDataStore shapefileDataStore, CoordinateReferenceSystem targetCrs) throws IOException {
        // DefaultFeatureCollection keeps the features in memory, so they remain usable after the
        // iterator closes and the store is disposed.
        DefaultFeatureCollection featureCollection = new DefaultFeatureCollection();
        try (SimpleFeatureIterator iterator = shapefileDataStore.getFeatureSource().getFeatures().features()) {

            while (iterator.hasNext()) {
                SimpleFeature simpleFeature = iterator.next();

                Geometry geometry = transform(simpleFeature, targetCrs);

                // The reprojected geometry replaces the feature's default geometry in place; the
                // feature's type, and the CRS it declares, stay as read.
                simpleFeature.setDefaultGeometry(geometry);

                featureCollection.add(simpleFeature);
            }
        }

        return featureCollection;
    }

    /**
     * 将{@link SimpleFeatureCollection}转换为GeoJSON字符串
     *
     * @param simpleFeatureCollection 要素集合
     * @return GeoJSON字符串
     * @throws IOException IO异常
     */
    private String simpleFeatureCollection2Json(SimpleFeatureCollection simpleFeatureCollection) throws IOException {
        StringWriter stringWriter = new StringWriter();

        FeatureJSON featureJson = new FeatureJSON();

        featureJson.writeFeatureCollection(simpleFeatureCollection, stringWriter);

        return stringWriter.toString();
    }

    /**
     * 创建shapefileDataStore
     *
     * @param shpPath shapefile文件路径
     * @return ShapefileDataStore
     * @throws IOException IO异常
     */
    private ShapefileDataStore createDataStore(Path shpPath) throws IOException {
        ShapefileDataStore shapefileDataStore = new ShapefileDataStore(shpPath.toUri().toURL());

        // The DBF path is derived as a sibling with the .shp base name, the same name validation
        // required.
        Path dbfPath = shpPath.resolveSibling(FileUtil.getFileNameWithoutExtension(shpPath) + FileType.DBF.getValue());

        String encoding = FileUtil.detectEncoding(dbfPath);
        // The detected encoding name goes through Charset.forName, which throws an unchecked
        // exception for an unknown or unsupported name; VectorFile only catches IOException, so
        // such an error propagates unchanged.
        shapefileDataStore.setCharset(Charset.forName(encoding));

        return shapefileDataStore;
    }

    /**
     * 对图形进行投影转换
     *
     * @param simpleFeature 要素
     * @param targetCrs     目标投影坐标系
     * @return 转换后的几何对象
     */
    private Geometry transform(SimpleFeature simpleFeature, CoordinateReferenceSystem targetCrs) {
        // The source CRS comes from the feature type, i.e. the layer's declared CRS, and the
        // geometry is cast to Geometry before CRSUtil converts it to targetCrs.
        return CRSUtil.transform((Geometry) simpleFeature.getDefaultGeometry(), simpleFeature.getType().getCoordinateReferenceSystem(), targetCrs);
    }

    /**
     * 删除用于存放提取.zip文件的目录
     */
    @Override
    protected void deleteTempDir() {
        FileUtil.delete(zipExtractDir);
    }
}
