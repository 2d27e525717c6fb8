/*
 * Unchecked exception for database failures that accepts any IStatusCode; the two-argument form
 * replaces the status's default message with the given text.
 */
package cn.cyvedor.lgis.response.exception.common;

import cn.cyvedor.lgis.response.exception.AbstractException;
import cn.cyvedor.lgis.response.status.code.IStatusCode;

/**
 * 数据库异常
 *
 */
public class DatabaseException extends AbstractException {

    public DatabaseException(IStatusCode exceptionEnum, String message) {
        super(exceptionEnum, message);
    }

    public DatabaseException(IStatusCode exceptionEnum) {
        super(exceptionEnum);
    }
}
