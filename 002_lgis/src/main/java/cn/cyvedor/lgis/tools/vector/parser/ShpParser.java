/*
 * Reads shapefiles, given directly or inside a zip, into feature collections reprojected to a
 * requested coordinate system, and leaves the final result type T to subclasses through
 * parseShapefile. execute runs a fixed order: unzip and list the .shp files, check each one for
 * its companion files, let the subclass parse, then delete the inputs in a finally block whether
 * parsing succeeded or failed. The shared ShpProcessorParameter receives the shp path list and any
 * extraction directory during preprocessing, before parseShapefile runs. readAndTransform and
 * readAttributeField each take one .shp path, open a ShapefileDataStore with a charset detected
 * from the matching .dbf, and dispose it before returning.
 */
package cn.cyvedor.lgis.tools.vector.parser;

import cn.cyvedor.lgis.crs.CRSUtil;
import cn.cyvedor.lgis.exception.ShpParserRuntimeException;
import cn.cyvedor.lgis.exception.ShpParserValidationException;
import cn.cyvedor.lgis.file.FileType;
import cn.cyvedor.lgis.file.FileUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.DefaultFeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 类描述：Shp文件解析器
 */
public abstract class ShpParser<T> {

    /**
     * Companion files each .shp needs beside it; this order fixes the order of the names that are
     * built and shown in the validation message.
     */
    private static final List<FileType> OTHER_REQUIRED_FILE_TYPES = Arrays.asList(FileType.DBF,
            FileType.SHX,
            FileType.PRJ);

    /**
     * Copied from the parse parameter at construction; when it is false, deleteRelatedFile removes
     * nothing.
     */
    private final boolean deleteFileWhenDone;

    /**
     * Mutable state shared with this package: preprocessing writes the shp path list and the
     * extraction directory into it, and the later reading and cleanup steps read them back.
     */
    final ShpProcessorParameter processorParameter;

    protected ShpParser(ShpParseParameter parseParameter) {
        this.processorParameter = ShpProcessorParameter.build(parseParameter);
        this.deleteFileWhenDone = parseParameter.getDeleteFileWhenDone();
    }

    /**
     * 执行Shp文件的解析
     *
     * @return 不同的返回类型
     */
    public T execute() {
        // Any IOException from preprocessing or parsing is rethrown as the unchecked
        // ShpParserRuntimeException with its message kept; other exceptions pass through
        // unchanged.
        try {
            this.dataPreprocessing();
            return this.parseShapefile();
        } catch (IOException exception) {
            // The message of the IOException goes into the message, and the IOException becomes
            // the cause.
            throw new ShpParserRuntimeException("Shapefile文件解析失败，" + exception.getMessage(), exception);
        } finally {
            // Runs after success, after an IOException and after a validation error alike, so
            // cleanup happens whenever deletion is enabled.
            this.deleteRelatedFile();
        }
    }

    /**
     * Shapefile文件解析，根据不同的解析目标返回不同的类型
     *
     * @return 不同的返回类型
     */
    abstract T parseShapefile();


    /**
     * Shapefile数据预处理
     */
    private void dataPreprocessing() throws IOException {
        // The integrity check reads the path list that decompression sets, so decompression has to
        // come first in this chain.
        Preprocessor<IOException> decompressPreprocessor = this::buildDecompressPreprocessor;
        Preprocessor<IOException> integrityCheckPreprocessor = this::checkShpIntegrity;

        // 组合预处理器链
        decompressPreprocessor
                .andThen(integrityCheckPreprocessor)
                .run();
    }

    /**
     * 文件预处理 - 压缩包解压
     */
    private void buildDecompressPreprocessor() throws IOException {
        Path inputFilePath = this.processorParameter.getInputFilePath();

        // 判断是否是压缩包文件
        if (FileUtil.validateFileType(inputFilePath, FileType.ZIP)) {
            // 压缩包的处理
            Path decompressionPath = FileUtil.extractZipFileToTemp(inputFilePath);

            // Every .shp under the extraction directory is collected, so a zip may yield several
            // or none; an archive with no .shp passes the integrity check because its loop has
            // nothing to visit.
            List<Path> shpFileList = FileUtil.getFileByFileExtension(decompressionPath, FileType.SHP.getValue());

            // Recorded so that deleteRelatedFile can remove the extracted tree afterwards.
            this.processorParameter.setDecompressionDirPath(decompressionPath);

            this.processorParameter.setShpFilePathList(shpFileList);
        } else {
            // A non-zip input is taken to be the .shp itself and becomes the only entry in the
            // list.
            this.processorParameter.setShpFilePathList(Collections.singletonList(inputFilePath));
        }
    }

    /**
     * 文件预处理 - Shapefile完整性校验
     */
    private void checkShpIntegrity() throws IOException {
        for (Path path : this.processorParameter.getShpFilePathList()) {
            // 文件名（不带扩展名）
            String shpFilename = FileUtil.getFileNameWithoutExtension(path);

            // 当前文件所在目录
            Path parentDir = path.getParent();

            // 组合其他文件名列表
            List<String> otherRequiredFilenameList = combineOtherRequiredFilenameList(shpFilename);

            // 校验是否存在
            List<Path> otherRequiredFilePathList = FileUtil.getFileByFileName(parentDir, otherRequiredFilenameList, false);

            // An empty lookup result means no companion was found beside this .shp; files are
            // cleaned up here before the validation exception is thrown.
            if (otherRequiredFilePathList.isEmpty()) {
                deleteRelatedFile();

                // The message lists all three expected names, joined with the ideographic comma.
                String exceptionMessage = String.format("Shapefile文件完整性校验失败，请检查%s等文件是否存在", StringUtils.join(otherRequiredFilenameList, "、"));
                throw new ShpParserValidationException(exceptionMessage);
            }
        }
    }

    /**
     * 组合其他必要文件名
     *
     * @param filename 文件名
     * @return 组合结果
     */
    private List<String> combineOtherRequiredFilenameList(String filename) {
        // Appends each required extension value to the bare base name, for example roads followed
        // by the DBF, SHX and PRJ values, in list order.
        return OTHER_REQUIRED_FILE_TYPES.stream()
                .map(item -> String.format("%s%s", filename, item.getValue()))
                .collect(Collectors.toList());
    }


    /**
     * 读取Shapefile -> SimpleFeatureCollection
     * 根据目标坐标系进行投影转换
     *
     * @param shpFilePath shp文件路径
     * @return SimpleFeatureCollection
     */
    SimpleFeatureCollection readAndTransform(Path shpFilePath) throws IOException {
        // 构造数据存储器
        ShapefileDataStore shapefileDataStore = createDataStore(shpFilePath);

        // 如果坐标系没有发生切换，说明不用进行投影转换
        try {
            // The store is disposed in finally, after every feature has been added to an in-memory
            // collection, so the returned collection does not read from the closed store.
            return this.readAndTransformSimpleFeature(shapefileDataStore, this.processorParameter.getTargetCrs());
        } finally {
            shapefileDataStore.dispose();
        }
    }

    /**
     * Shp读取 + 投影转换 的统一处理
     *
     * @param shapefileDataStore shp数据存储器
     * @param targetCrs          目标坐标系
     * @return SimpleFeatureCollection
     * @throws IOException 读取失败
     */
    private SimpleFeatureCollection readAndTransformSimpleFeature(ShapefileDataStore shapefileDataStore, CoordinateReferenceSystem targetCrs) throws IOException {
        // 投影转换标记
        boolean isSameCrs = CRSUtil.equals(shapefileDataStore.getFeatureSource().getInfo().getCRS(), targetCrs);

        // 输出新的数据集合
        DefaultFeatureCollection featureCollection = new DefaultFeatureCollection();

        // Try-with-resources closes the feature iterator even when a transform throws partway
        // through the file.
        try (SimpleFeatureIterator iterator = shapefileDataStore.getFeatureSource().getFeatures().features()) {
            // 逐要素处理
            while (iterator.hasNext()) {
                SimpleFeature simpleFeature = iterator.next();

                // Reprojection is decided once for the whole file from the data store's reported
                // CRS; when that CRS matches the target, geometries are kept as read.
                if (!isSameCrs) {
                    // 执行投影转换得到目标图形
                    Geometry geometry = this.transform(simpleFeature, targetCrs);

                    // 替换原始图形
                    simpleFeature.setDefaultGeometry(geometry);
                }

                // Every feature is added, whether or not it was reprojected.
                featureCollection.add(simpleFeature);
            }
        }

        return featureCollection;
    }

    /**
     * 读取Shapefile属性结构
     *
     * @return 属性结构
     */
    List<ShpAttributeField> readAttributeField(Path shpFilePath) throws IOException {
        // The detected charset decodes the field names as it does the features.
        ShapefileDataStore shapefileDataStore = createDataStore(shpFilePath);

        FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = shapefileDataStore.getFeatureSource();

        SimpleFeatureType simpleFeatureType = featureSource.getSchema();
        // Disposed as soon as the schema is obtained; the descriptors are then read from that
        // schema object without the store.
        shapefileDataStore.dispose();

        List<AttributeDescriptor> attributeDescriptorList = simpleFeatureType.getAttributeDescriptors();

        // Drops the geometry column by its usual shapefile name the_geom, matched ignoring case,
        // so only the attribute columns remain, in schema order.
        return attributeDescriptorList.stream()
                .filter(item -> !"the_geom".equalsIgnoreCase(item.getName().toString()))
                .map(this::attributeDescriptor2Def)
                .collect(Collectors.toList());
    }

    private ShpAttributeField attributeDescriptor2Def(AttributeDescriptor attributeDescriptor) {
        String fieldName = attributeDescriptor.getName().toString();
        // The type name is lowercased, so a type named Integer becomes integer.
        String fieldType = attributeDescriptor.getType().getName().toString().toLowerCase();
        // The field name doubles as the alias, and the length is left null.
        return new ShpAttributeField(fieldName, fieldName, fieldType, null);
    }

    private ShapefileDataStore createDataStore(Path shpPath) throws IOException {
        ShapefileDataStore shapefileDataStore = new ShapefileDataStore(shpPath.toUri().toURL());
        // 根据同名.dbf文件来识别编码类型
        Path dbfPath = shpPath.resolveSibling(FileUtil.getFileNameWithoutExtension(shpPath) + FileType.DBF.getValue());
        // The encoding is detected from the sibling .dbf with the same base name, which is where
        // shapefile attribute text is stored.
        String encoding = FileUtil.detectEncoding(dbfPath);
        // Charset.forName throws an unchecked exception if the detected name is not a charset the
        // JVM knows.
        shapefileDataStore.setCharset(Charset.forName(encoding));
        return shapefileDataStore;
    }

    /**
     * 对目标要素执行投影转换
     *
     * @param simpleFeature 要素
     * @param targetCrs     待转换的坐标系
     */
    private Geometry transform(SimpleFeature simpleFeature, CoordinateReferenceSystem targetCrs) {
        // The source CRS comes from the feature's own type, while the sameness check used the data
        // store's reported CRS.
        return CRSUtil.transform(
                (Geometry) simpleFeature.getDefaultGeometry(),
                simpleFeature.getType().getCoordinateReferenceSystem(),
                targetCrs);
    }

    /**
     * 删除相关联的文件数据
     */
    void deleteRelatedFile() {
        // 解析完成后删除临时文件
        if (this.deleteFileWhenDone) {
            // 删除单个文件
            if (this.processorParameter.getInputFilePath().isAbsolute()) {
                // Only an absolute input path is deleted; a relative one is left in place.
                FileUtil.delete(this.processorParameter.getInputFilePath());
            }

            // 删除目录
            if (this.processorParameter.isZip()) {
                // When isZip holds, the extraction directory recorded during decompression is
                // removed as well.
                FileUtil.delete(this.processorParameter.getDecompressionDirPath());
            }
        }
    }
}
