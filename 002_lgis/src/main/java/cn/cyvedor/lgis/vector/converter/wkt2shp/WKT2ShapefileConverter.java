/*
 * Turns a list of WKT strings and per-feature attribute maps into one shapefile whose geometry
 * class is fixed by a subclass through geometryType(). convert runs three steps in a required
 * order: it packs the inputs into a WKTContent, validates it, and then writes the file. Validation
 * parses every WKT, checks geometry classes and attribute types, and only then stores the parsed
 * geometries back into the content. The first parameter's attribute map defines the schema for
 * every row.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import cn.cyvedor.lgis.tools.vector.VectorConverterConsumer;
import cn.cyvedor.lgis.vector.converter.wkt2shp.exception.Wkt2ShapefileConverterException;
import cn.cyvedor.lgis.vector.converter.wkt2shp.exception.Wkt2ShapefileParameterValidationException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.geotools.data.DataUtilities;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * WKT字符串转换为Shapefile文件
 */
public abstract class WKT2ShapefileConverter implements VectorConverterConsumer<Path, CoordinateReferenceSystem, ConverterParam> {

  /**
   * Final, so subclasses can only change the geometry class; saveToFile reads the geometry list
   * that validation stores, so the save must stay after validateWktContent.
   */
  @Override
  public final void convert(Path targetFilePath, CoordinateReferenceSystem crs, List<ConverterParam> converterParamList) {
    WKTContent wktContent = contentFromConverterParams(crs, converterParamList);
    validateWktContent(wktContent);
    saveToFile(wktContent, targetFilePath);
  }

  /**
   * 几何类型
   */
  protected abstract Class<?> geometryType();

  /**
   * 根据输入的转换参数列表，生成转换所用的WKT内容
   */
  private WKTContent contentFromConverterParams(CoordinateReferenceSystem crs, List<ConverterParam> converterParamList) {
    List<String> wktList = converterParamList.stream().map(ConverterParam::getWkt).collect(Collectors.toList());
    // Attribute names and types come only from the first parameter, and an empty list fails here
    // with IndexOutOfBoundsException before any validation. Example: a first map {id=1, name="a"}
    // gives the definition {id=Integer, name=String}, which every later row must match.
    SortedMap<String, Class<?>> attrDef = attrDefFromValue(converterParamList.get(0).getAttrValueList());
    List<SortedMap<String, Object>> values = converterParamList.stream().map(ConverterParam::getAttrValueList).collect(Collectors.toList());
    return new WKTContent(wktList, attrDef, values, crs);
  }

  /**
   * 根据属性值生成属性定义
   */
  private SortedMap<String, Class<?>> attrDefFromValue(SortedMap<String, Object> valueMap) {
    SortedMap<String, Class<?>> attrDef = new TreeMap<>();
    // Types are the runtime classes of the values, so a null value in the first map throws
    // NullPointerException; the TreeMap orders names by natural String order.
    valueMap.forEach((attrName, value) -> attrDef.put(attrName, value.getClass()));
    return attrDef;
  }

  /**
   * 校验WKT内容的正确性
   */
  private void validateWktContent(WKTContent wktContent) {
    try {
      validateWktAndAttrValuesSize(wktContent);
      List<Geometry> geometryList = isStandardWktFormat(wktContent.getWktList());
      validateUnifiedGeometryType(geometryList);
      validateAttr(wktContent);
      // Geometries are stored only after every check passes, so a failed validation leaves nothing
      // for saveToFile to write.
      wktContent.setGeometryList(geometryList);
    } catch (ParseException exception) {
      // Any WKT parse error is reported as this validation failure, without the parser's message.
      throw new Wkt2ShapefileParameterValidationException("WKT格式校验失败，请检查输入参数");
    }
  }

  /**
   * WKT个数即属性值个数 校验
   */
  private void validateWktAndAttrValuesSize(WKTContent wktContent) {
    if (wktContent.getWktList().size() != wktContent.getValueList().size()) {
      throw new Wkt2ShapefileParameterValidationException("WKT字符串个数与属性值的个数不一致");
    }
  }

  /**
   * 标准WKT格式校验
   */
  private List<Geometry> isStandardWktFormat(List<String> wktList) throws ParseException {
    List<Geometry> geometryList = new ArrayList<>();
    for (String wkt : wktList) {
      // Parsing stops at the first unreadable string, and its ParseException aborts the whole
      // batch.
      Geometry geometry = wkt2geometry(wkt);
      geometryList.add(geometry);
    }
    return geometryList;
  }

  /**
   * WKT字符串转geometry对象
   */
  private Geometry wkt2geometry(String wkt) throws ParseException {
    GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory();
    WKTReader reader = new WKTReader(geometryFactory);
    return reader.read(wkt);
  }

  /**
   * 几何类型统一 校验
   */
  private void validateUnifiedGeometryType(List<Geometry> geometryList) {
    for (Geometry geometry : geometryList) {
      // This is exact class equality: a subclass instance, such as a LinearRing read from
      // LINEARRING text for the line converter, does not match LineString.
      if (!Objects.equals(geometry.getClass(), geometryType())) {
        throw new Wkt2ShapefileParameterValidationException("转换参数中包含多种几何类型");
      }
    }
  }

  /**
   * 属性列表规格校验
   */
  private void validateAttr(WKTContent wktContent) {
    // 属性个数
    int attrNumber = wktContent.getAttribute().keySet().size();
    // 遍历所有的值
    for (SortedMap<String, Object> valueMap : wktContent.getValueList()) {
      // 校验属性个数和值个数
      if (valueMap.keySet().size() != attrNumber) {
        // Equal counts alone do not suffice; the type check below also fails for a key missing
        // from the definition, because its looked-up class is null.
        throw new Wkt2ShapefileParameterValidationException("输入数据值的长度和属性的长度不一致");
      }
      // 校验属性和值类型
      valueMap.keySet().stream()
          .filter(attrName -> valueMap.get(attrName) == null || valueMap.get(attrName).getClass() != wktContent.getAttribute().get(attrName))
          .forEachOrdered(attrName -> {
            // Throws on the first failing name in the map's key order, for a null value or a class
            // not identical to the first row's, e.g. a Long where the first row had an Integer.
            throw new Wkt2ShapefileParameterValidationException(String.format("%s属性值类型不一致", attrName));
          });
    }
  }

  /**
   * 文件持久化
   * <p>
   * 使用到了GeoTools
   */
  private void saveToFile(WKTContent wktContent, Path targetFilePath) {
    try {
      // 创建要素类型
      SimpleFeatureType simpleFeatureType = createFeatureType(wktContent.getCrs(), wktContent.getAttribute());
      // 创建shapefile数据存储器
      ShapefileDataStore shapefileDataStore = createDataStore(targetFilePath, simpleFeatureType);
      try {
        // 创建要素集合
        SimpleFeatureCollection simpleFeatureCollection = createFeatureCollection(wktContent, simpleFeatureType);
        // 将要素写入到数据存储器中
        writeData(shapefileDataStore, simpleFeatureCollection);
      } finally {
        // Dispose runs even when building or writing the features fails, releasing the store's
        // files.
        shapefileDataStore.dispose();
      }
    } catch (IOException exception) {
      throw new Wkt2ShapefileConverterException("WKT转Shapefile文件报错了，" + exception.getMessage());
    }
  }

  /**
   * 创建要素类型
   */
  private SimpleFeatureType createFeatureType(CoordinateReferenceSystem crs, SortedMap<String, Class<?>> attr) {
    // The field order is the geometry first, then the attributes in sorted name order;
    // createFeatureCollection adds values by position in that same order.
    SimpleFeatureTypeBuilder simpleFeatureTypeBuilder = new SimpleFeatureTypeBuilder();
    simpleFeatureTypeBuilder.setCRS(crs);
    simpleFeatureTypeBuilder.setName("shapefile");

    // 设置几何类型，第一个参数为空间数据的字段名，自定义即可；第二个参数为空间数据类型
    simpleFeatureTypeBuilder.add("the_geom", this.geometryType());
    // 添加其它字段
    attr.forEach(simpleFeatureTypeBuilder::add);

    // 创建要素类型
    return simpleFeatureTypeBuilder.buildFeatureType();
  }

  /**
   * 创建shapefile数据存储器
   */
  private ShapefileDataStore createDataStore(Path path, SimpleFeatureType simpleFeatureType) throws IOException {
    // 获取shapefile文件的URL
    Map<String, Serializable> params = new HashMap<>(1);
    params.put(ShapefileDataStoreFactory.URLP.key, path.toUri().toURL());

    // 创建shapefile数据存储器
    ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
    ShapefileDataStore shapefileDataStore = (ShapefileDataStore) dataStoreFactory.createNewDataStore(params);
    // Set before the schema is written, so DBF field names and attribute text are encoded as UTF-8.
    shapefileDataStore.setCharset(StandardCharsets.UTF_8);
    // createSchema creates the shapefile for this feature type; the store is returned open, and
    // the caller must dispose it.
    shapefileDataStore.createSchema(simpleFeatureType);
    return shapefileDataStore;
  }

  /**
   * 创建简单地理要素集合
   */
  private SimpleFeatureCollection createFeatureCollection(WKTContent wktContent, SimpleFeatureType featureType) {
    List<SimpleFeature> simpleFeatureList = new ArrayList<>();
    // 构建要素生成器
    SimpleFeatureBuilder simpleFeatureBuilder = new SimpleFeatureBuilder(featureType);

    // Row i pairs the i-th geometry with the i-th value map, relying on the equal list sizes
    // checked during validation.
    for (int i = 0; i < wktContent.getGeometryList().size(); i++) {
      // 添加要素，并写入属性
      simpleFeatureBuilder.add(wktContent.getGeometryList().get(i));
      // Values are added in the map's iteration order, which for these sorted maps follows their
      // keys and must line up with the attribute order of the feature type.
      for (Object attrValue : wktContent.getValueList().get(i).values()) {
        simpleFeatureBuilder.add(attrValue);
      }
      // 创建并添加简单要素
      SimpleFeature simpleFeature = simpleFeatureBuilder.buildFeature(null);
      // The preceding buildFeature(null) lets the builder assign a feature id and resets it, so
      // the next row starts again at the geometry attribute.
      simpleFeatureList.add(simpleFeature);
    }

    return DataUtilities.collection(simpleFeatureList);
  }

  /**
   * 将要素集合写入到数据存储器中
   */
  private void writeData(ShapefileDataStore shapefileDataStore, SimpleFeatureCollection simpleFeatureCollection) throws IOException {
    // A shapefile store exposes a single type, so the first name is taken.
    String typeName = shapefileDataStore.getTypeNames()[0];
    ContentFeatureSource featureSource = shapefileDataStore.getFeatureSource(typeName);
    // If the source is not writable, the method returns without writing any features.
    if (featureSource instanceof SimpleFeatureStore) {
      SimpleFeatureStore simpleFeatureStore = (SimpleFeatureStore) featureSource;
      Transaction transaction = Transaction.AUTO_COMMIT;

      try (transaction) {
        simpleFeatureStore.setTransaction(transaction);
        try {
          simpleFeatureStore.addFeatures(simpleFeatureCollection);
          transaction.commit();
        } catch (Exception problem) {
          // The exception is not rethrown after the rollback, so convert returns normally and the
          // caller gets no error.
          transaction.rollback();
        }
      }
    }
  }

}
