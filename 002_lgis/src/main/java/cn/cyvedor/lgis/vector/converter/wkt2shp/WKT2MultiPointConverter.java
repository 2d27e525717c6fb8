/*
 * Fixes the geometry type to MultiPoint, so every input WKT must parse to exactly that class.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import org.locationtech.jts.geom.MultiPoint;

/**
 * 多点WKT转Shapefile文件
 *
 */
public class WKT2MultiPointConverter extends WKT2ShapefileConverter {
  @Override
  protected Class<?> geometryType() {
    return MultiPoint.class;
  }
}
