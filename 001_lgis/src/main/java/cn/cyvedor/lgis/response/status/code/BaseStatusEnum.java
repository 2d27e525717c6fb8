/*
 * General statuses pairing an HTTP status with a six-digit business code and a user-facing
 * message; these are the only values BaseException accepts. Codes here sit in the 1000xx range,
 * apart from the 1002xx range used by the authentication statuses.
 */
package cn.cyvedor.lgis.response.status.code;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.http.HttpStatus;

/**
 * 基础状态响应
 */
@ConditionalOnClass(HttpStatus.class)
public enum BaseStatusEnum implements IStatusCode {
    /**
     * 正常响应
     */
    OK(HttpStatus.OK, 100000, "资源请求成功"),
    /**
     * 资源创建成功
     */
    CREATED(HttpStatus.CREATED, 100001, "资源创建成功"),
    /**
     * 未知错误
     */
    ERR_UNKNOWN(HttpStatus.INTERNAL_SERVER_ERROR, 100002, "服务内部错误"),
    /**
     * 资源不存在
     */
    ERR_RESOURCE_NOT_FOUND(HttpStatus.NOT_FOUND, 100003, "您访问的资源不存在");



    private final HttpStatus httpStatus;

    private final Integer code;

    private final String message;

    /**
     * Each constant passes its values in this order: HTTP status, code, then message.
     */
    BaseStatusEnum(HttpStatus httpStatus, Integer code, String message) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message;
    }

    @Override
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Integer getCode() {
        return code;
    }


}
