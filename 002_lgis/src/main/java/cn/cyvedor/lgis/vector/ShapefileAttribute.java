/*
 * Describes a Shapefile in two independent ways: attributeFieldDefFrom turns the schema of an
 * already open ShapefileDataStore into ShpAttributeField entries, and fromShpFile checks the
 * extension, opens the file through DataStoreFinder and returns every feature as an ordered
 * name-to-value map with the geometry given as WKT. Both treat the attribute named the_geom as the
 * geometry column. The store passed to attributeFieldDefFrom is not disposed there, while
 * fromShpFile disposes the store it opens.
 */
package cn.cyvedor.lgis.vector;

import cn.cyvedor.lgis.util.WKTUtil;
import cn.cyvedor.lgis.vector.excption.IncorrectFileFormatException;
import cn.cyvedor.lgis.vector.excption.ReadShapefileAttributeException;
import cn.cyvedor.lgis.vector.parser.ShpAttributeField;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.FeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * 用于描述Shapefile文件的格式信息和属性信息，前提是目标文件合法。
 */
public class ShapefileAttribute {

    private ShapefileAttribute() {
    }

    /**
     * 获取Shapefile属性定义
     *
     * @return Shapefile属性定义
     * @throws IOException IO异常
     */
    public static List<ShpAttributeField> attributeFieldDefFrom(ShapefileDataStore shapefileDataStore, boolean whetherExcludeSpatialField) throws IOException {
        // Descriptors keep schema order; with whetherExcludeSpatialField true, any attribute named
        // the_geom in any letter case is dropped, and with false every attribute is kept.
        FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = shapefileDataStore.getFeatureSource();
        SimpleFeatureType simpleFeatureType = featureSource.getSchema();

        List<AttributeDescriptor> attributeDescriptorList = simpleFeatureType.getAttributeDescriptors();
        return attributeDescriptorList.stream()
                .filter(item -> !whetherExcludeSpatialField || !"the_geom".equalsIgnoreCase(item.getName().toString()))
                .map(ShapefileAttribute::attributeDescriptor2Def)
                .collect(Collectors.toList());
    }

    /**
     * 将属性描述符转换为属性定义
     *
     * @param attributeDescriptor 属性描述符
     * @return 属性定义
     */
    private static ShpAttributeField attributeDescriptor2Def(AttributeDescriptor attributeDescriptor) {
        String fieldName = attributeDescriptor.getName().toString();
        // The type name is lowercased, so a type named String would be reported as string.
        String fieldType = attributeDescriptor.getType().getName().toString().toLowerCase();

        // The field name is passed for both of the first two arguments, and the last one is left
        // null.
        return new ShpAttributeField(fieldName, fieldName, fieldType, null);
    }

    /**
     * 获取shp属性数据
     *
     * @param shpFilePath shp文件路径
     * @return 属性数据列表，每个元素为一行数据的字段映射集合
     */
    public static List<Map<String, Object>> fromShpFile(Path shpFilePath) {
        validateFileFormat(shpFilePath);

        return getShpAttribute(shpFilePath);
    }

    /**
     * 校验文件格式
     *
     * @param shpFilePath shp文件路径
     * @throws IncorrectFileFormatException 文件格式异常
     */
    private static void validateFileFormat(Path shpFilePath) {
        // The suffix test is case-sensitive, so roads.SHP is rejected while roads.shp passes.
        if (!shpFilePath.getFileName().toString().endsWith(".shp")) {
            throw new IncorrectFileFormatException("请选择.shp文件");
        }
    }

    /**
     * @param shpFilePath shp文件路径
     * @return 属性数据列表，每个元素为一行数据的字段映射集合
     */
    private static List<Map<String, Object>> getShpAttribute(Path shpFilePath) {
        List<Map<String, Object>> attrList = new ArrayList<>();
        try {
            Map<String, Object> params = new HashMap<>();

            // DataStoreFinder picks a store factory from the url parameter; unlike
            // Shapefile.createDataStore no charset is set, so attribute text is decoded with the
            // store's default.
            params.put("url", shpFilePath.toFile().toURI().toURL());
            DataStore dataStore = DataStoreFinder.getDataStore(params);

            // Only the first type name is read; a shapefile store exposes a single type.
            String typeName = dataStore.getTypeNames()[0];
            FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = dataStore.getFeatureSource(typeName);
            FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection = featureSource.getFeatures();
            try (SimpleFeatureIterator iterator = ((SimpleFeatureCollection) featureCollection).features()) {
                while (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    SimpleFeatureType featureType = feature.getFeatureType();
                    // LinkedHashMap keeps each row's keys in schema column order.
                    Map<String, Object> featureAttr = new LinkedHashMap<>();
                    for (int i = 0; i < featureType.getAttributeCount(); i++) {
                        String attributeName = featureType.getDescriptor(i).getLocalName();
                        Object attribute = feature.getAttribute(i);
                        // Here the_geom is matched case-sensitively, unlike the filter in
                        // attributeFieldDefFrom, and its value is replaced by WKT text.
                        if ("the_geom".equals(attributeName)) {
                            attribute = WKTUtil.geometry2wkt((Geometry) attribute);
                        }
                        featureAttr.put(attributeName, attribute);
                    }
                    attrList.add(featureAttr);
                }
            } finally {
                // dispose runs in finally, after iteration, whether reading succeeded or threw.
                dataStore.dispose();
            }
        } catch (IOException ioException) {
            // Only the IOException's message is kept; the cause is not attached.
            throw new ReadShapefileAttributeException(ioException.getMessage());
        }

        return attrList;
    }

}
