/*
 * Statuses for authentication and authorization failures, each mapped to an HTTP status, a code
 * from 100200 to 100206 and a message. Every entry except ERR_PERMISSION_DENIED maps to 401
 * Unauthorized; permission denial uses 403 Forbidden, which separates a caller who could not be
 * identified from one who lacks rights.
 */
package cn.cyvedor.lgis.response.status.code;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.http.HttpStatus;

/**
 * 请求认证异常的状态码
 *
 */
@ConditionalOnClass(HttpStatus.class)
public enum IAExceptionStatusCodeEnum implements IStatusCode {

    /**
     * 密码加密时出现错误
     */
    ERR_ENCRYPTION(HttpStatus.UNAUTHORIZED, 100200, "密码加密时发生错误"),
    /**
     * 无效的Token
     */

    ERR_INVALID_TOKEN(HttpStatus.UNAUTHORIZED, 100201, "无效的TOKEN"),

    /**
     * Token过期
     */
    ERR_EXPIRED_TOKEN(HttpStatus.UNAUTHORIZED, 100202, "Token已过期"),
    /**
     * 无效的请求头
     */
    ERR_INVALID_AUTH_HEADER(HttpStatus.UNAUTHORIZED, 100203, "无效的授权请求头"),
    /**
     * 授权的请求头为空
     */
    ERR_EMPTY_AUTH_HEADER(HttpStatus.UNAUTHORIZED, 100204, "授权请求头为空"),
    /**
     * 用户名或密码不准确
     */
    ERR_INCORRECT_PASSWORD(HttpStatus.UNAUTHORIZED, 100205, "用户名或密码不正确"),
    /**
     * 由于权限不足导致无法访问的错误信息。
     */
    ERR_PERMISSION_DENIED(HttpStatus.FORBIDDEN, 100206, "没有访问资源的权限");

    /**
     * All three fields are final and set once per constant, so they stay fixed for the life of the
     * program.
     */
    private final HttpStatus httpStatus;
    private final Integer code;
    private final String message;

    IAExceptionStatusCodeEnum(HttpStatus httpStatus, Integer code, String message) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the numeric code, for example 100205 for ERR_INCORRECT_PASSWORD.
     */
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
