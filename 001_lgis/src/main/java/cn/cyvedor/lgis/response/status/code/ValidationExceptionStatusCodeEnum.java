/*
 * Supplies the status for rejected request parameters as an IStatusCode. Its one constant pairs
 * HTTP 400 with the business code 100100 and a fixed message, and the getters return these values
 * unchanged.
 */
package cn.cyvedor.lgis.response.status.code;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.http.HttpStatus;

/**
 * 请求参数校验异常的状态码
 *
 */
@ConditionalOnClass(HttpStatus.class)
public enum ValidationExceptionStatusCodeEnum implements IStatusCode {

    /**
     * 请求参数不合法
     */
    ERR_INVALID_REQUEST_PARAMS(HttpStatus.BAD_REQUEST, 100100, "请求参数不合法");

    /**
     * Kept beside the business code so that one constant carries both the HTTP status and the
     * numeric code.
     */
    private final HttpStatus httpStatus;
    /**
     * Codes start at 100100, between BaseStatusEnum's 100000 to 100003 and
     * IAExceptionStatusCodeEnum's 100200 to 100206.
     */
    private final Integer code;
    private final String message;

    ValidationExceptionStatusCodeEnum(HttpStatus httpStatus, Integer code, String message) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
