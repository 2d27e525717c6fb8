/*
 * Unchecked exception holding just a message; callers need not declare it.
 */
package cn.cyvedor.lgis.vector.excption;

public class ReadShapefileAttributeException extends RuntimeException {
    public ReadShapefileAttributeException(String message) {
        super(message);
    }
}
