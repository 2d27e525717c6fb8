/*
 * Carries an HTTP status, a numeric code and a message taken from an IStatusCode, so any subclass
 * can be turned into an error response from one place. The two-argument form lets a caller's text
 * replace the status's default message.
 */
package cn.cyvedor.lgis.response.exception;

import cn.cyvedor.lgis.response.status.code.IStatusCode;
import org.springframework.http.HttpStatus;

/**
 * 异常基类
 *
 */
public abstract class AbstractException extends RuntimeException {
    private final HttpStatus httpStatus;
    private final Integer code;
    private final String message;


    protected AbstractException(IStatusCode exceptionEnum, String message) {
        super(message);
        this.httpStatus = exceptionEnum.getHttpStatus();
        this.code = exceptionEnum.getCode();
        // Kept in its own field so getMessage returns this override, not the status's default
        // text.
        this.message = message;
    }

    protected AbstractException(IStatusCode exceptionEnum) {
        super(exceptionEnum.getMessage());
        this.httpStatus = exceptionEnum.getHttpStatus();
        this.code = exceptionEnum.getCode();
        this.message = exceptionEnum.getMessage();
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
