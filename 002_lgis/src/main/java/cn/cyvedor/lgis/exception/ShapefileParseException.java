/*
 * Reports a failed spatial-file conversion; VectorFile throws it with a message built from the
 * underlying IOException's message.
 */
package cn.cyvedor.lgis.exception;

/**
 * Shapefile解析异常
 */
public class ShapefileParseException extends LgisToolsException {

    public ShapefileParseException(String message) {
        super(message);
    }

    public ShapefileParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShapefileParseException(Throwable cause) {
        super(cause);
    }

}
