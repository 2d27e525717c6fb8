/*
 * Exception extending LgisToolsException, so handlers for that base type also catch it; each of
 * its three constructors forwards a message, a cause, or both unchanged.
 */
package cn.cyvedor.lgis.vector.converter.wkt2shp.exception;

import cn.cyvedor.lgis.exception.LgisToolsException;

public class Wkt2ShapefileParameterValidationException extends LgisToolsException {

    public Wkt2ShapefileParameterValidationException(String msg) {
        super(msg);
    }

    public Wkt2ShapefileParameterValidationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public Wkt2ShapefileParameterValidationException(Throwable cause) {
        super(cause);
    }

}
