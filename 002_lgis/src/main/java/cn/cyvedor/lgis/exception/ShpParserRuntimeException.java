/*
 * Signals a runtime failure while parsing Shapefile data; the second constructor keeps the
 * underlying cause for the stack trace.
 */
package cn.cyvedor.lgis.exception;

/**
 * Shp文件解析运行异常
 */
public class ShpParserRuntimeException extends LgisToolsException {

    public ShpParserRuntimeException(String message) {
        super(message);
    }

    public ShpParserRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
