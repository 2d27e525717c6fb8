/*
 * Fixes the geometry type to MultiPolygon, so every input WKT must parse to exactly that class.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import org.locationtech.jts.geom.MultiPolygon;

/**
 * 多面状WKT转Shapefile文件
 *
 */
public class WKT2MultiPolygonConverter extends WKT2ShapefileConverter {
  @Override
  protected Class<?> geometryType() {
    return MultiPolygon.class;
  }
}
