/*
 * Unchecked exception that carries only a message, so throwers need no throws clause.
 */
package cn.cyvedor.lgis.vector.excption;

/**
 * @description Incorrect file format
 **/
public class IncorrectFileFormatException extends RuntimeException {
    public IncorrectFileFormatException(String message) {
        super(message);
    }
}
