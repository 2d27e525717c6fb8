/*
 * Specializes Wkt2ShpGenerator for JTS Polygon geometry: the constructor forwards both arguments
 * unchanged and geometryType reports Polygon.class to the superclass.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import java.nio.file.Path;

import org.locationtech.jts.geom.Polygon;

public class WKT2PolygonGenerator extends Wkt2ShpGenerator {
    public WKT2PolygonGenerator(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
        super(shpFilePath, generatorParam);
    }

    @Override
    protected Class<?> geometryType() {
        return Polygon.class;
    }
}
