/*
 * Specializes Wkt2ShpGenerator for JTS LineString geometry: the constructor forwards both
 * arguments unchanged and geometryType reports LineString.class.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import java.nio.file.Path;

import org.locationtech.jts.geom.LineString;

public class WKT2LineGenerator extends Wkt2ShpGenerator {
    public WKT2LineGenerator(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
        super(shpFilePath, generatorParam);
    }

    @Override
    protected Class<?> geometryType() {
        return LineString.class;
    }
}
