/*
 * Fixes the geometry class for the WKT-to-shapefile generator at MultiPoint by overriding
 * geometryType; the constructor passes the shapefile path and parameters unchanged to
 * Wkt2ShpGenerator.
 */
package cn.cyvedor.lgis.vector.generator.wkt;

import cn.cyvedor.lgis.tools.vector.generator.wkt.Wkt2ShpGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.Wkt2ShpGeneratorParam;

import java.nio.file.Path;

import org.locationtech.jts.geom.MultiPoint;

public class WKT2MultiPointConverter extends Wkt2ShpGenerator {

  public WKT2MultiPointConverter(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
    super(shpFilePath, generatorParam);
  }

  @Override
  protected Class<?> geometryType() {
    return MultiPoint.class;
  }

}
