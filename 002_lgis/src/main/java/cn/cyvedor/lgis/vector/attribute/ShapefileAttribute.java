/*
 * Reads every feature of a .shp file into a list of maps from field name to value, one map per
 * feature. fromShpFile first rejects paths without the .shp suffix. getShpAttribute then opens a
 * GeoTools data store from the file URL, walks its features, and stores the geometry field as WKT
 * text. It disposes the store after iterating and rethrows I/O errors as an unchecked read
 * exception.
 */
package cn.cyvedor.lgis.vector.attribute;

import cn.cyvedor.lgis.util.WKTUtil;
import cn.cyvedor.lgis.vector.attribute.excption.IncorrectFileFormatException;
import cn.cyvedor.lgis.vector.attribute.excption.ReadShapefileAttributeException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.FeatureCollection;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Shapefile属性相关的工具类
 */
public class ShapefileAttribute {

    private ShapefileAttribute() {
    }

    /**
     * 从.shp文件中读取属性信息
     *
     * @param shpFilePath shp文件路径
     * @return 属性组成的列表
     */
    public static List<Map<String, Object>> fromShpFile(Path shpFilePath) {
        // 校验文件
        validateFileFormat(shpFilePath);
        return getShpAttribute(shpFilePath);
    }

    /**
     * 校验文件是否是.shp
     *
     * @param shpFilePath shp文件路径
     */
    private static void validateFileFormat(Path shpFilePath) {
        // The suffix check is case-sensitive, so "roads.shp" passes and "roads.SHP" is rejected.
        if (!shpFilePath.getFileName().toString().endsWith(".shp"))
            throw new IncorrectFileFormatException("请选择.shp文件");
    }

    /**
     * 从.shp文件中读取出所有的要素属性
     *
     * @param shpFilePath shp文件路径
     * @return 所有要素的属性
     */
    private static List<Map<String, Object>> getShpAttribute(Path shpFilePath) {
        List<Map<String, Object>> attrList = new ArrayList<>();
        try {
            Map<String, Object> map = new HashMap<>();
            // The file is passed as a URL under the "url" connection parameter, which
            // DataStoreFinder uses to pick a matching store.
            map.put("url", shpFilePath.toFile().toURI().toURL());
            DataStore dataStore = DataStoreFinder.getDataStore(map);
            // Only the first feature type is read, so the store must expose at least one.
            String typeName = dataStore.getTypeNames()[0];
            FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = dataStore.getFeatureSource(typeName);
            FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection = featureSource.getFeatures();
            // The iterator is closed by try-with-resources before the finally block disposes the
            // store, and dispose still runs if iteration throws.
            try (SimpleFeatureIterator iterator =
                         ((SimpleFeatureCollection) featureCollection).features()) {
                while (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    // Each feature's own type drives the field loop. The LinkedHashMap keeps
                    // fields in descriptor order, for example the_geom, NAME, AREA.
                    SimpleFeatureType type = feature.getFeatureType();
                    // 保存一个要素的属性
                    Map<String, Object> featureAttr = new LinkedHashMap<>();
                    // 迭代要素类型中的字段
                    for (int j = 0; j < type.getAttributeCount(); j++) {
                        // 获取属性的名称
                        String attributeName = type.getDescriptor(j).getLocalName();
                        // 获取属性的值
                        Object attribute = feature.getAttribute(j);
                        // 如果是几何字段的话，则转换为WKT格式再存入
                        if ("the_geom".equals(attributeName)) {
                            // Only the field named exactly "the_geom" is cast to Geometry and
                            // replaced by its WKT string. All other values are stored as read.
                            attribute = WKTUtil.geometry2wkt((Geometry) attribute);
                        }
                        // 存入集合
                        featureAttr.put(attributeName, attribute);
                    }
                    attrList.add(featureAttr);
                }
            } finally {
                // 释放资源
                dataStore.dispose();
            }
        } catch (IOException e) {
            // Only the message is kept; the IOException is not attached as a cause.
            throw new ReadShapefileAttributeException(e.getMessage());
        }
        // A shapefile with no features yields an empty list rather than null.
        return attrList;
    }

}
