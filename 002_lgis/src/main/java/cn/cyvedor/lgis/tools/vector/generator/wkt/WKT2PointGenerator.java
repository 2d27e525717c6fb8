/*
 * Specializes Wkt2ShpGenerator for JTS Point geometry: the constructor forwards both arguments
 * unchanged and geometryType reports Point.class.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import java.nio.file.Path;

import org.locationtech.jts.geom.Point;

public class WKT2PointGenerator extends Wkt2ShpGenerator {
    public WKT2PointGenerator(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
        super(shpFilePath, generatorParam);
    }

    @Override
    protected Class<?> geometryType() {
        return Point.class;
    }
}
