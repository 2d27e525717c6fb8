/*
 * Fixes the geometry class for the WKT-to-shapefile generator at LineString by overriding
 * geometryType; the constructor passes the shapefile path and parameters unchanged to
 * Wkt2ShpGenerator.
 */
package cn.cyvedor.lgis.vector.generator.wkt;

import cn.cyvedor.lgis.tools.vector.generator.wkt.Wkt2ShpGenerator;
import cn.cyvedor.lgis.tools.vector.generator.wkt.Wkt2ShpGeneratorParam;

import java.nio.file.Path;

import org.locationtech.jts.geom.LineString;

public class WKT2LineConverter extends Wkt2ShpGenerator {

  public WKT2LineConverter(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
    super(shpFilePath, generatorParam);
  }

  @Override
  protected Class<?> geometryType() {
    return LineString.class;
  }

}
