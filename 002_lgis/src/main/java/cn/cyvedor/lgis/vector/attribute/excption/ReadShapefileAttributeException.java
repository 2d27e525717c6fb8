/*
 * Unchecked exception reporting a shapefile read failure by message alone.
 */
package cn.cyvedor.lgis.vector.attribute.excption;

/**
 * 读Shapefile属性错误
 */
public class ReadShapefileAttributeException extends RuntimeException {

    public ReadShapefileAttributeException(String message) {
        super(message);
    }

}
