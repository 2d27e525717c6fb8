package cn.cyvedor.lgis.vector.converter.wkt2shp.exception;

import cn.cyvedor.lgis.exception.LgisToolsException;

/**
 * Signals a failed WKT-to-shapefile conversion. It can be caught as LgisToolsException along
 * with other tool errors.
 */
public class Wkt2ShapefileConverterException extends LgisToolsException {

    public Wkt2ShapefileConverterException(String msg) {
        super(msg);
    }

    public Wkt2ShapefileConverterException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public Wkt2ShapefileConverterException(Throwable cause) {
        super(cause);
    }

}
