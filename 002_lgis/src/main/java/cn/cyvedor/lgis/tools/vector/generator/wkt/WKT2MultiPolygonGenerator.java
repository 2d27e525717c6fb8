/*
 * Specializes Wkt2ShpGenerator for JTS MultiPolygon geometry: the constructor forwards both
 * arguments unchanged and geometryType reports MultiPolygon.class to the superclass.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import java.nio.file.Path;

import org.locationtech.jts.geom.MultiPolygon;

public class WKT2MultiPolygonGenerator extends Wkt2ShpGenerator {
    public WKT2MultiPolygonGenerator(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
        super(shpFilePath, generatorParam);
    }

    @Override
    protected Class<?> geometryType() {
        return MultiPolygon.class;
    }
}
