/*
 * Signals a Shapefile that fails validation, as an LgisToolsException carrying only a message.
 */
package cn.cyvedor.lgis.exception;

/**
 * Shapefile校验异常
 */
public class ShapefileValidationException extends LgisToolsException {

    public ShapefileValidationException(String message) {
        super(message);
    }
}
