/*
 * Unchecked exception for a wrong input file format, message only.
 */
package cn.cyvedor.lgis.vector.attribute.excption;

/**
 * 非法的文件格式
 */
public class IncorrectFileFormatException extends RuntimeException {

    public IncorrectFileFormatException(String message) {
        super(message);
    }

}
