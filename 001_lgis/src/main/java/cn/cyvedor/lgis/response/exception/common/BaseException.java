/*
 * Unchecked exception that only accepts BaseStatusEnum values, with either the enum's default
 * message or a caller-supplied one that replaces it.
 */
package cn.cyvedor.lgis.response.exception.common;

import cn.cyvedor.lgis.response.exception.AbstractException;
import cn.cyvedor.lgis.response.status.code.BaseStatusEnum;

/**
 * 基础异常，如果需要自定义异常，可以继承此错误。
 *
 */
public class BaseException extends AbstractException {

    public BaseException(BaseStatusEnum exceptionEnum) {
        super(exceptionEnum);
    }

    public BaseException(BaseStatusEnum exceptionEnum, String message) {
        super(exceptionEnum, message);
    }
}
