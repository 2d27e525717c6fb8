/*
 * Template for writing one shapefile from a list of JTS geometries of a single class, with one
 * attribute map per geometry. run() asks the subclass for the content and validates it. It then
 * builds a feature type with a geometry column followed by the declared fields, creates a UTF-8
 * shapefile store at shpFilePath, turns each geometry and its value map into a feature, and adds
 * them all. The built content is kept in a field that every later step reads, so validation and
 * creation only work after buildGeneratorContent has run inside run(). Subclasses supply the
 * content and the geometry class, and may use cutFieldName to fit names to the field-name limit.
 */
package cn.cyvedor.lgis.tools.vector.generator;

import cn.cyvedor.lgis.tools.exception.ShpGeneratorRuntimeException;
import cn.cyvedor.lgis.tools.exception.ShpGeneratorValidationException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.geotools.data.DataUtilities;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * 生成shp文件的核心类，目前仅包含 单一父类型Geometry集合
 *
 *
 */
public abstract class ShpGenerator {
    /**
     * Used both for the DBF charset parameter and for byte counting in cutFieldName, so the two
     * agree.
     */
    private static final Charset SHP_CHARSET = StandardCharsets.UTF_8;
    /**
     * Null until run() fills it; each call to run() replaces it.
     */
    private GeneratorContent generatorContent;
    protected final Path shpFilePath;

    protected ShpGenerator(Path shpFilePath) {
        this.shpFilePath = shpFilePath;
    }

    /**
     * 生成 Shapefile 文件，并写入到指定地址里
     */
    public void run() {
        try {
            // 构建生成Shapefile 所需要的核心内容，并校验内容是否完善
            generatorContent = buildGeneratorContent();
            // Validation runs before the data store is created, so bad input throws
            // ShpGeneratorValidationException before any shapefile is written.
            validateGeneratorContent();
            // 创建要素
            SimpleFeatureType simpleFeatureType = createFeatureType();
            // 创建存储
            ShapefileDataStore shapefileDataStore = createDataStore(this.shpFilePath, simpleFeatureType);
            try {
                // 创建要素集合
                SimpleFeatureCollection simpleFeatureCollection = createFeatureCollection(simpleFeatureType);
                // 写入数据
                writeData(shapefileDataStore, simpleFeatureCollection);
            } finally {
                // Releases the store whether or not writing succeeded.
                shapefileDataStore.dispose();
            }
        } catch (IOException exception) {
            // Only IOException is wrapped here; validation exceptions from the steps above pass
            // through unchanged.
            throw new ShpGeneratorRuntimeException("生成Shapefile文件时出错了，" + exception.getMessage());
        }
    }

    /**
     * 构建生成 Shapefile 所需要的核心内容
     *
     * @return 对象
     */
    protected abstract GeneratorContent buildGeneratorContent();

    /**
     * 校验矢量数据是否完整
     */
    protected void validateGeneratorContent() {
        // 校验空间数据和属性数据的个数是否一致
        validateDataAndAttrValuesSize();
        // 校验多种矢量格式必须是相同的矢量类型
        validateUnifiedGeometryType();
        // 校验属性的值和类型是否一致
        validateAttr();
    }

    /**
     * 校验空间数据和属性数据的个数是否一致
     */
    private void validateDataAndAttrValuesSize() {
        // createFeatureCollection pairs values with geometries by index, so the two lists must
        // have the same length.
        if (generatorContent.getGeometryList().size() != generatorContent.getValueList().size()) {
            throw new ShpGeneratorValidationException("空间数据和属性数据的个数不一致，请检查输入数据");
        }
    }

    /**
     * 校验多种矢量格式必须是相同的矢量类型
     */
    private void validateUnifiedGeometryType() {
        // 校验空间数据类型是否统一
        for (Geometry geometry : generatorContent.getGeometryList()) {
            // Classes are compared exactly, so a subclass of geometryType() or any other class is
            // refused.
            if (!Objects.equals(geometry.getClass(), geometryType())) {
                throw new ShpGeneratorValidationException("空间数据中包含多种几何类型，请确保只有一种几何类型");
            }
        }
    }

    /**
     * 校验数据中的属性是否都正确
     */
    private void validateAttr() {
        int attrNumber = generatorContent.getFieldList().size();
        for (HashMap<String, Object> valueMap : generatorContent.getValueList()) {
            // Only the key count is checked here. Each key's name is checked by the lookup below,
            // where a key with no matching field counts as a mismatch.
            if (valueMap.keySet().size() != attrNumber) {
                throw new ShpGeneratorValidationException("属性数据的长度和属性定义的长度不一致，请检查输入数据");
            }
            valueMap.keySet().stream()
                    .filter(attrName -> !attributeValueTypeEqualDefinitionType(attrName, valueMap))
                    .forEachOrdered(attrName -> {
                        // Throws at the first key whose value fails, so no later keys are checked.
                        throw new ShpGeneratorValidationException(String.format("%s属性值与类型不一致", attrName));
                    });
        }
    }

    /**
     * 检查属性值与属性类型是否一致
     *
     * @param fieldName 属性名称
     * @param valueMap  属性值
     * @return 结果
     */
    private boolean attributeValueTypeEqualDefinitionType(String fieldName, HashMap<String, Object> valueMap) {
        Object value = valueMap.get(fieldName);
        // A null value, a missing key, or a key absent from the field list all yield false, so
        // validation rejects any field left empty.
        if (value != null) {
            // 校验值的类型
            // 从属性定义中获取类型
            ShpField shpField = generatorContent.getFieldList().stream()
                    .filter(item -> Objects.equals(item.getName(), fieldName))
                    .findAny().orElse(null);
            // If field names are duplicated, any one of the matching fields may be used.
            if (shpField != null) {
                return whetherConvertAttributeValueToDefinitionType(value, shpField.getType());
            }
        }
        return false;
    }

    /**
     * 检查属性值的类型能转换成属性定义的类型
     *
     * @param value         值
     * @param attributeType 定义类型
     * @return 检验结果
     */
    private boolean whetherConvertAttributeValueToDefinitionType(Object value, Class<?> attributeType) {
        if (value == null || attributeType == null) {
            return false;
        }
        Class<?> valueClass = value.getClass();
        // A value of exactly the field's class passes at once, for example a Date for a Date field
        // or a String for a String field.
        if (valueClass == attributeType) {
            return true;
        } else {
            // Otherwise only the four numeric types get a second chance through their text. A
            // String "42" passes for an Integer field. The value 3.5 fails for an Integer field
            // because "3.5" won't parse. A Date for a String field falls through to false.
            try {
                if (attributeType.equals(Integer.class)) {
                    Integer.parseInt(value.toString());
                    return true;
                } else if (attributeType.equals(Long.class)) {
                    Long.parseLong(value.toString());
                    return true;
                } else if (attributeType.equals(Float.class)) {
                    Float.parseFloat(value.toString());
                    return true;
                } else if (attributeType.equals(Double.class)) {
                    Double.parseDouble(value.toString());
                    return true;
                }
            } catch (NumberFormatException exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * 创建要素
     *
     * @return SimpleFeatureType
     */
    private SimpleFeatureType createFeatureType() {
        // The geometry column "the_geom" is added first and the fields follow in list order.
        // createFeatureCollection adds values in the same order, so the two must stay in step.
        SimpleFeatureTypeBuilder simpleFeatureTypeBuilder = new SimpleFeatureTypeBuilder();
        simpleFeatureTypeBuilder.setCRS(this.generatorContent.getCrs());
        simpleFeatureTypeBuilder.setName("shapefile");
        simpleFeatureTypeBuilder.add("the_geom", this.geometryType());
        this.generatorContent.getFieldList()
                .forEach(item -> simpleFeatureTypeBuilder.add(item.getName(), item.getType()));
        return simpleFeatureTypeBuilder.buildFeatureType();
    }

    /**
     * 空间类型
     *
     * @return 类型
     */
    protected abstract Class<?> geometryType();

    /**
     * 创建存储
     *
     * @param path              路径
     * @param simpleFeatureType 要素
     * @return DataStore
     * @throws IOException IO异常
     */
    private ShapefileDataStore createDataStore(Path path, SimpleFeatureType simpleFeatureType) throws IOException {
        Map<String, Serializable> params = new HashMap<>();
        // The store location is the .shp path turned into a URL.
        params.put(ShapefileDataStoreFactory.URLP.key, path.toUri().toURL());
        params.put("create spatial index", Boolean.TRUE);
        params.put(ShapefileDataStoreFactory.ENABLE_SPATIAL_INDEX.key, true);
        params.put(ShapefileDataStoreFactory.DBFCHARSET.key, SHP_CHARSET.name());

        ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
        // createSchema lays out the files from the feature type; no features are stored until
        // writeData runs.
        ShapefileDataStore shapefileDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
        shapefileDataStore.createSchema(simpleFeatureType);
        // 设置字符集
        shapefileDataStore.setCharset(SHP_CHARSET);
        return shapefileDataStore;
    }

    /**
     * 创建要素数据
     *
     * @param featureType 要素属性类型
     * @return 要素集合
     */
    private SimpleFeatureCollection createFeatureCollection(SimpleFeatureType featureType) {
        List<SimpleFeature> simpleFeatureList = new ArrayList<>();
        // One builder serves all features: each buildFeature call returns a feature and resets the
        // builder for the next one.
        SimpleFeatureBuilder simpleFeatureBuilder = new SimpleFeatureBuilder(featureType);
        // 将空间数据转换为简单要素
        for (int i = 0; i < this.generatorContent.getGeometryList().size(); i++) {
            simpleFeatureBuilder.add(this.generatorContent.getGeometryList().get(i));
            // Values are looked up by field name in field list order, the column order of
            // createFeatureType, whatever the value map's own order.
            for (ShpField shpField : this.generatorContent.getFieldList()) {
                simpleFeatureBuilder.add(this.generatorContent.getValueList().get(i).get(shpField.getName()));
            }
            // A null id lets the builder generate one.
            SimpleFeature simpleFeature = simpleFeatureBuilder.buildFeature(null);
            simpleFeatureList.add(simpleFeature);
        }
        //生成要素集合
        return DataUtilities.collection(simpleFeatureList);
    }

    /**
     * 将数据写入 Shapefile
     *
     * @param shapefileDataStore    数据存储
     * @param simpleFeatureCollection 要素
     * @throws IOException 异常
     */
    private void writeData(ShapefileDataStore shapefileDataStore, SimpleFeatureCollection simpleFeatureCollection) throws IOException {
        //获取featureSource,说白了，也是一张表
        String typeName = shapefileDataStore.getTypeNames()[0];
        //这个是可写的要素资源（也就是表），存储数据的话要获取到这个（或者他的子类）
        ContentFeatureSource featureSource = shapefileDataStore.getFeatureSource(typeName);
        // If the source is not a SimpleFeatureStore, nothing is written and no exception is
        // raised.
        if (featureSource instanceof SimpleFeatureStore) {
            SimpleFeatureStore simpleFeatureStore = (SimpleFeatureStore) featureSource;
            //开启事务,AUTO_COMMIT代表自动事务
            try (Transaction transaction = Transaction.AUTO_COMMIT) {
                //设置transaction
                simpleFeatureStore.setTransaction(transaction);
                //然后就可以往这里面存值了。
                try {
                    //最重要的语句，会自动对这张type的表执行插入动作
                    simpleFeatureStore.addFeatures(simpleFeatureCollection);
                    transaction.commit();
                } catch (Exception exception) {
                    // AUTO_COMMIT cannot roll back: rollback() throws an IOException, so a failed
                    // insert still makes run() throw.
                    transaction.rollback();
                }
            }
        }
    }

    /**
     * 属性名称长度不能超过 10
     *
     * @param fieldName 名称
     * @return 缩减名称
     */
    protected String cutFieldName(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        // The limit counts bytes of SHP_CHARSET, not characters. Four CJK characters take 12 bytes
        // in UTF-8 and get cut, while ten ASCII letters fit.
        final int maxLength = 10;
        byte[] bytes = fieldName.getBytes(SHP_CHARSET);
        if (bytes.length <= maxLength) {
            return fieldName;
        }
        // Every character is assumed to take the same width: 3 bytes in UTF-8, otherwise 2. With
        // UTF-8 the cut keeps 9 bytes. Five CJK characters (15 bytes) become the first three.
        // "population_total" becomes "populatio". A character split by the cut is dropped.
        int bytesPerCn = "UTF-8".equals(SHP_CHARSET.name()) ? 3 : 2;
        byte[] newBytes = new byte[maxLength / bytesPerCn * bytesPerCn];
        // With 3 bytes per character, the loop copies at cursors 0, 3 and 6 and stops at 9, since
        // 9 + 3 exceeds 10.
        for (int cursor = 0; cursor + bytesPerCn <= maxLength; cursor += bytesPerCn) {
            System.arraycopy(bytes, cursor, newBytes, cursor, bytesPerCn);
        }
        // A split character decodes to the replacement character U+FFFD.
        return new String(newBytes, SHP_CHARSET).replace("\uFFFD", "");
    }
}
