/*
 * Reads a shapefile, or a ZIP of shapefiles, into GeoTools features reprojected to a target CRS;
 * subclasses choose the final result type through parseShapefile. The constructor turns the
 * caller's parameter into a shared ShpProcessorParameter that preprocessing fills in:
 * decompression sets the extraction directory and the .shp path list, and the integrity check then
 * walks that list. execute fixes the order: preprocessing, then parseShapefile, then deletion of
 * input and extracted files. Implementations read through readAndTransform and readAttributeField,
 * each of which opens and disposes its own data store.
 */
package cn.cyvedor.lgis.vector.parser;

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
 * SHP解析抽象类
 */
public abstract class ShpParser<T> {
    /**
     * Sidecar files that must sit beside each .shp under the same base name; this order is also
     * the order of names in the validation message.
     */
    private static final List<FileType> OTHER_REQUIRED_FILE_TYPES = Arrays.asList(FileType.DBF, FileType.SHX, FileType.PRJ);
    /**
     * Mutable state shared by every step: built from the parse parameter, updated by
     * decompression, then read by the integrity check, parsing and cleanup.
     */
    final ShpProcessorParameter processorParameter;

    protected ShpParser(ShpParseParameter parseParameter) {
        this.processorParameter = ShpProcessorParameter.build(parseParameter);
    }

    /**
     * Only IOException is wrapped into ShpParserRuntimeException; unchecked exceptions, such as an
     * unknown charset name in createDataStore, pass through as they are. Files are deleted after
     * both success and failure, so parseShapefile must finish reading before it returns.
     */
    public T execute() {
        try {
            this.dataPreprocessing();
            return this.parseShapefile();
        } catch (IOException e) {
            throw new ShpParserRuntimeException("Shapefile文件解析失败，" + e.getMessage(), e);
        } finally {
            this.deleteRelatedFile();
        }
    }

    /**
     * Called only after preprocessing has filled the .shp path list, and before related files are
     * deleted.
     */
    abstract T parseShapefile();

    /**
     * 数据预处理：文件解压、文件完整性校验
     * 如果文件解压失败：程序抛出异常
     * 如果文件完整性校验失败：程序抛出异常
     *
     * @throws IOException 文件解压时有可能抛出IO异常
     */
    private void dataPreprocessing() throws IOException {
        // 解压ZIP文件
        Preprocessor<IOException> decompressPreprocessor = this::buildDecompressPreprocessor;
        // shp文件完整性校验
        Preprocessor<IOException> integrityCheckPreprocessor = this::checkShpIntegrity;
        //预处理
        decompressPreprocessor.andThen(integrityCheckPreprocessor)
                .run();
    }

    /**
     * 构建文件解压预处理
     *
     * @throws IOException 解压时有可能抛出IO异常
     */
    private void buildDecompressPreprocessor() throws IOException {
        // Runs first because it sets the .shp path list the integrity check iterates; if an
        // archive holds no .shp, that list is empty and the check passes without error.
        Path inputFilePath = processorParameter.getInputFilePath();
        // 如果是压缩文件ZIP
        if (FileUtil.validateFileType(inputFilePath, FileType.ZIP)) {
            // 将ZIP文件解压到临时目录
            Path decompressionPath = FileUtil.extractZipFileToTemp(inputFilePath);
            // 获取所有shp文件
            List<Path> shpFileList = FileUtil.getFileByFileExtension(decompressionPath, FileType.SHP.getValue());
            // 更新参数，zip的解压路径
            processorParameter.setDecompressionDirPath(decompressionPath);
            // 更新参数，shp文件路径列表
            processorParameter.setShpFilePathList(shpFileList);
        } else {
            // Any non-ZIP input is taken to be the .shp itself, with no check of its extension.
            processorParameter.setShpFilePathList(Collections.singletonList(inputFilePath));
        }
    }

    /**
     * 校验shp文件完整性
     *
     * @throws IOException 分离目录、文件名时有可能抛出IO异常
     */
    private void checkShpIntegrity() throws IOException {
        // 检查shp文件列表
        for (Path path : processorParameter.getShpFilePathList()) {
            // 获取不带后缀的文件名称
            String shpFilename = FileUtil.getFileNameWithoutExtension(path);
            // 获取所在目录
            Path parentDir = path.getParent();
            // 获取其他文件的名称列表
            List<String> otherRequiredFilenameList = combineOtherRequiredFilenameList(shpFilename);
            // 获取所在目录下的指定文件
            List<Path> otherRequiredFilePathList = FileUtil.getFileByFileName(parentDir, otherRequiredFilenameList, false);
            // 如果文件列表是空的，说明其他必须存在的文件不存在
            if (otherRequiredFilePathList.isEmpty()) {
                // 删除压缩文件和解压目录
                this.deleteRelatedFile();
                // 异常信息
                String exceptionMessage = String.format("Shapefile文件完整性校验失败，请检查%s等文件是否存在",
                        StringUtils.join(otherRequiredFilenameList, "、"));
                // 抛出异常信息
                throw new ShpParserValidationException(exceptionMessage);
            }
        }
    }

    /**
     * 构建其他必须存在的文件名称列表
     *
     * @param filename 不带类型的文件名称
     * @return 其他必须存在的文件名称列表
     */
    private List<String> combineOtherRequiredFilenameList(String filename) {
        // Produces one name per sidecar type by appending the type's value to the base name, in
        // DBF, SHX, PRJ order; the integrity check throws only when the directory lookup for these
        // names returns an empty list.
        return OTHER_REQUIRED_FILE_TYPES.stream()
                .map(item -> String.format("%s%s", filename, item.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * 根据文件路径读取文件并转换为处理后的要素集合
     *
     * @param shpFilePath 文件路径
     * @return 要素的集合
     */
    SimpleFeatureCollection readAndTransform(Path shpFilePath) throws IOException {
        // 创建ShapefileDataStore实例
        ShapefileDataStore shapefileDataStore = createDataStore(shpFilePath);
        // dispose in finally releases the store even when reading fails; the features are already
        // held in an in-memory DefaultFeatureCollection, so the returned collection remains
        // usable.
        try {
            return readAndTransformSimpleFeature(shapefileDataStore, processorParameter.getTargetCrs());
        } finally {
            shapefileDataStore.dispose();
        }
    }

    /**
     * 读取SHP中的要素并进行数据处理
     *
     * @param shapefileDataStore shapefileDataStore
     * @param targetCrs          目标CRS
     * @return 要素集合
     * @throws IOException 读取要素时有可能抛出IO异常
     */
    private SimpleFeatureCollection readAndTransformSimpleFeature(ShapefileDataStore shapefileDataStore, CoordinateReferenceSystem targetCrs) throws IOException {
        // 创建要素集合
        DefaultFeatureCollection featureCollection = new DefaultFeatureCollection();
        // try-with-resources closes the iterator before the caller disposes the store. Each
        // feature's default geometry is replaced in place by its reprojected geometry, while the
        // feature type and its CRS stay as read.
        try (SimpleFeatureIterator iterator = shapefileDataStore.getFeatureSource().getFeatures().features()) {
            // 循环读取每一要素
            while (iterator.hasNext()) {
                // 获取当前要素
                SimpleFeature simpleFeature = iterator.next();
                // 转换当前要素为目标坐标系的要素
                Geometry geometry = transform(simpleFeature, targetCrs);
                // 使用转换后的几何
                simpleFeature.setDefaultGeometry(geometry);
                // 处理当前要素
                featureCollection.add(simpleFeature);
            }
        }
        return featureCollection;
    }

    /**
     * 读取属性字段信息
     *
     * @param shpFilePath shp文件路径
     */
    List<ShpAttributeField> readAttributeField(Path shpFilePath) throws IOException {
        // Opened with the encoding detection of createDataStore, so names are decoded like the
        // features.
        ShapefileDataStore shapefileDataStore = createDataStore(shpFilePath);
        // The schema is taken before dispose; afterwards only descriptors already read from it are
        // used.
        FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = shapefileDataStore.getFeatureSource();
        SimpleFeatureType simpleFeatureType = featureSource.getSchema();
        shapefileDataStore.dispose();
        // The_geom, matched case-insensitively, is the name GeoTools gives the shapefile geometry
        // column; dropping it leaves only the dbf attributes, in schema order.
        List<AttributeDescriptor> attributeDescriptorList = simpleFeatureType.getAttributeDescriptors();
        // 过滤属性字段，然后转换为模型字段，最后转成列表
        return attributeDescriptorList.stream()
                .filter(item -> !"the_geom".equalsIgnoreCase(item.getName().toString()))
                .map(this::attributeDescriptor2Def)
                .collect(Collectors.toList());
    }

    /**
     * The field name serves as both name and alias and length stays null; the type's name is
     * lowercased, so a type named Integer gives the string integer.
     */
    private ShpAttributeField attributeDescriptor2Def(AttributeDescriptor attributeDescriptor) {
        String fieldName = attributeDescriptor.getName().toString();
        String fieldType = attributeDescriptor.getType().getName().toString().toLowerCase();
        return new ShpAttributeField(fieldName, fieldName, fieldType, null);
    }

    /**
     * 根据给定的文件路径构建Shapefile数据。这个方法接收一个`shpPath`参数作为输入，这个参数代表Shapefile文件的路径。
     * 方法首先将通过给定的路径来创建一个`ShapefileDataStore`对象`shapefileDataStore`。
     * 接着，方法调用`FileUtil.detectEncoding`方法来检测Shapefile文件中的`dbf`文件的编码方式。
     * 将检测到的编码方式设置到`shapefileDataStore`中。
     * 最后方法返回这个`shapefileDataStore`对象
     *
     * @param shpPath 文件路径
     * @return ShapefileDataStore
     * @throws IOException 路径异常或读取异常
     */
    private ShapefileDataStore createDataStore(Path shpPath) throws IOException {
        // 根据路径创建ShapefileDataStore
        ShapefileDataStore shapefileDataStore = new ShapefileDataStore(shpPath.toUri().toURL());
        // 替换后缀，形成dbf文件路径：同目录下同名的dbf文件
        Path dbfPath = shpPath.resolveSibling(FileUtil.getFileNameWithoutExtension(shpPath) + FileType.DBF.getValue());
        // 检测编码方式
        String encoding = FileUtil.detectEncoding(dbfPath);
        // 设置编码
        shapefileDataStore.setCharset(Charset.forName(encoding));
        // The caller owns the returned store and must dispose it; readAndTransform does so in
        // finally, readAttributeField right after reading the schema.
        return shapefileDataStore;
    }

    /**
     * 转换为目标坐标系
     *
     * @param simpleFeature   当前要素
     * @param targetCrs       目标CRS
     * @return 指定CRS的几何
     */
    private Geometry transform(SimpleFeature simpleFeature, CoordinateReferenceSystem targetCrs) {
        // The source CRS is the feature type's, which the shapefile store takes from the .prj; the
        // target is the CRS given in the parse parameter.
        return CRSUtil.transform(
                (Geometry) simpleFeature.getDefaultGeometry(),
                simpleFeature.getType().getCoordinateReferenceSystem(),
                targetCrs
        );
    }

    /**
     * 删除压缩文件和解压目录
     */
    void deleteRelatedFile() {
        // 如果输入文件是绝对路径，则删除文件
        if (processorParameter.getInputFilePath().isAbsolute()) {
            // Only an absolute input path is deleted; a relative one stays on disk. This runs from
            // execute's finally, and also from the integrity check before it throws.
            FileUtil.delete(processorParameter.getInputFilePath());
        }
        // 如果是压缩文件，则删除解压目录
        if (processorParameter.isZip()) {
            // The extraction directory is removed whenever isZip is true; this is separate from
            // the check above, so a ZIP given by an absolute path loses both the archive and its
            // extracted files.
            FileUtil.delete(processorParameter.getDecompressionDirPath());
        }
    }

}
