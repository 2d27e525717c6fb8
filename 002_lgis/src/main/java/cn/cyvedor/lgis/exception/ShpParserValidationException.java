/*
 * Signals Shapefile parse input that fails validation, carrying only a message.
 */
package cn.cyvedor.lgis.exception;

/**
 * Shp文件解析校验异常
 */
public class ShpParserValidationException extends LgisToolsException {

    public ShpParserValidationException(String message) {
        super(message);
    }
}
