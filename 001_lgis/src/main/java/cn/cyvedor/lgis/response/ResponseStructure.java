/*
 * Wraps every response in a code, a message and an optional data payload. The static factories fix
 * the code and message at creation, and data is set afterwards through setData.
 */
package cn.cyvedor.lgis.response;

import cn.cyvedor.lgis.response.exception.AbstractException;
import cn.cyvedor.lgis.response.status.code.BaseStatusEnum;

/**
 * 统一响应结构
 *
 * @param <T> 数据类型
 */
public class ResponseStructure<T> {

    private final Integer code;

    private final String message;

    private T data;

    /**
     * Private so that instances come only from the factories, which take the code from
     * BaseStatusEnum or from an exception.
     */
    private ResponseStructure(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public static <T> ResponseStructure<T> success() {
        return success(BaseStatusEnum.OK.getMessage());
    }

    public static <T> ResponseStructure<T> success(String message) {
        return new ResponseStructure<>(BaseStatusEnum.OK.getCode(), message);
    }

    public static <T> ResponseStructure<T> created(String message) {
        return new ResponseStructure<>(BaseStatusEnum.CREATED.getCode(), message);
    }

    /**
     * Copies both the code and the message from the exception, so a failure response carries that
     * exception's own status code.
     */
    public static <T> ResponseStructure<T> fail(AbstractException exception) {
        return new ResponseStructure<>(exception.getCode(), exception.getMessage());
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
