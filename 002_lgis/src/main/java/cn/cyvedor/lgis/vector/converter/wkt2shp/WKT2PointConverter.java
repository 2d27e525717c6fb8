/*
 * Fixes the geometry type to Point, so every input WKT must parse to exactly that class.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import org.locationtech.jts.geom.Point;

/**
 * 点状WKT转Shapefile文件
 *
 */
public class WKT2PointConverter extends WKT2ShapefileConverter {
  @Override
  protected Class<?> geometryType() {
    return Point.class;
  }
}
