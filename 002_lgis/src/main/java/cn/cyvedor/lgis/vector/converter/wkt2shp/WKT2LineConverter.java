/*
 * Fixes the geometry type to LineString, so every input WKT must parse to exactly that class.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp;

import org.locationtech.jts.geom.LineString;

/**
 * 线状WKT转Shapefile文件
 *
 */

public class WKT2LineConverter extends WKT2ShapefileConverter {
  @Override
  protected Class<?> geometryType() {
    return LineString.class;
  }
}
