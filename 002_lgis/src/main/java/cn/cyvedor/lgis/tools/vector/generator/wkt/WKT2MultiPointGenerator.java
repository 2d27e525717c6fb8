/*
 * Specializes Wkt2ShpGenerator for JTS MultiPoint geometry: the constructor forwards both
 * arguments unchanged and geometryType reports MultiPoint.class.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import java.nio.file.Path;

import org.locationtech.jts.geom.MultiPoint;

public class WKT2MultiPointGenerator extends Wkt2ShpGenerator {

    public WKT2MultiPointGenerator(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
        super(shpFilePath, generatorParam);
    }

    @Override
    protected Class<?> geometryType() {
        return MultiPoint.class;
    }
}
