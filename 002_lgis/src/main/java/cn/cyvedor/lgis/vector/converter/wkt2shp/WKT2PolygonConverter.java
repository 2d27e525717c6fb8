/*
 * Fixes the geometry type to Polygon, so every input WKT must parse to exactly that class.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import org.locationtech.jts.geom.Polygon;

/**
 * 面状WKT转Shapefile文件
 *
 */
public class WKT2PolygonConverter extends WKT2ShapefileConverter {
  @Override
  protected Class<?> geometryType() {
    return Polygon.class;
  }
}
