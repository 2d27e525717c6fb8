/*
 * Contract shared by the status enums and read by AbstractException: an HTTP status, a numeric
 * code and a default message.
 */
package cn.cyvedor.lgis.response.status.code;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.http.HttpStatus;

/**
 * 定义状态相关的主方法。
 *
 */
@ConditionalOnClass(HttpStatus.class)
public interface IStatusCode {
    HttpStatus getHttpStatus();

    Integer getCode();

    String getMessage();
}
