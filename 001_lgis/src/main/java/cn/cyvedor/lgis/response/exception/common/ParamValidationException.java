/*
 * Unchecked exception for rejected request parameters, built from any IStatusCode or, through the
 * message-only form, from a fixed invalid-params status.
 */
package cn.cyvedor.lgis.response.exception.common;

import cn.cyvedor.lgis.response.exception.AbstractException;
import cn.cyvedor.lgis.response.status.code.IStatusCode;
import cn.cyvedor.lgis.response.status.code.ValidationExceptionStatusCodeEnum;

/**
 * 请求参数校验异常
 *
 */
public class ParamValidationException extends AbstractException {
    public ParamValidationException(IStatusCode exceptionEnum, String message) {
        super(exceptionEnum, message);
    }

    public ParamValidationException(IStatusCode exceptionEnum) {
        super(exceptionEnum);
    }

    public ParamValidationException(String message){
        // Keeps the HTTP status and code of ERR_INVALID_REQUEST_PARAMS but reports the caller's
        // message instead.
        super(ValidationExceptionStatusCodeEnum.ERR_INVALID_REQUEST_PARAMS,message);
    }
}
