/*
 * Unchecked exception for authentication failures such as token or password errors; it accepts any
 * IStatusCode, with an optional message replacing the default.
 */
package cn.cyvedor.lgis.response.exception.common;

import cn.cyvedor.lgis.response.exception.AbstractException;
import cn.cyvedor.lgis.response.status.code.IStatusCode;

/**
 * 权限请求异常，专用于处理Token、密码等异常。
 *
 */
public class IAException extends AbstractException {

    public IAException(IStatusCode exceptionEnum, String message) {
        super(exceptionEnum, message);
    }

    public IAException(IStatusCode exceptionEnum) {
        super(exceptionEnum);
    }

}
