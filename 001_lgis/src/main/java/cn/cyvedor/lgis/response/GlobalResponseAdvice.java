/*
 * Wraps the return value of every RestController method, except SseEmitter returns, in a
 * ResponseStructure whose message depends on the HTTP method. Streams and raw bytes are passed
 * through untouched. Thrown exceptions become failure ResponseStructures whose HTTP status comes
 * from an AbstractException. Validation errors of three kinds are rebuilt as
 * ParamValidationException with ERR_INVALID_REQUEST_PARAMS, so they share the log line from
 * writeExceptionToLog and the same failure format. Everything else falls to a catch-all handler
 * that reports ERR_UNKNOWN.
 */
package cn.cyvedor.lgis.response;

import cn.cyvedor.lgis.response.exception.AbstractException;
import cn.cyvedor.lgis.response.exception.common.BaseException;
import cn.cyvedor.lgis.response.exception.common.ParamValidationException;
import cn.cyvedor.lgis.response.status.code.BaseStatusEnum;
import cn.cyvedor.lgis.response.status.code.ValidationExceptionStatusCodeEnum;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.MethodParameter;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@ConditionalOnClass(RestController.class)
@RestControllerAdvice(annotations = RestController.class)
public class GlobalResponseAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(GlobalResponseAdvice.class);

    /**
     * 判断是否对响应体进行处理
     */
    @Override
    public boolean supports(MethodParameter returnType, @NotNull Class<? extends HttpMessageConverter<?>> converterType) {

        // SSE 接口的响应不进行包装处理
        return !(SseEmitter.class.isAssignableFrom(returnType.getParameterType()));
    }

    @Override
    public Object beforeBodyWrite(Object body, @NotNull MethodParameter returnType, @NotNull MediaType selectedContentType, @NotNull Class<? extends HttpMessageConverter<?>> selectedConverterType, @NotNull ServerHttpRequest request, @NotNull ServerHttpResponse response) {

        // 关于流式请求的响应，使用 InputStreamResource
        if (body instanceof InputStreamResource) return body;
        // Returning before the header change keeps stream and byte bodies from being labelled as
        // JSON.
        if (body instanceof byte[]) return body;

        // 指定 json 类型
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);

        ResponseStructure<Object> responseStructure;
        // The cast requires a servlet request, and upper-casing the method makes the match
        // independent of case.
        switch (((ServletServerHttpRequest) request).getServletRequest().getMethod().toUpperCase()) {

            case "POST":

                // Only POST changes the status code, to 201. PUT, DELETE and every other method
                // keep the status already set.
                response.setStatusCode(HttpStatus.CREATED);
                responseStructure = ResponseStructure.created("资源创建成功");
                break;
            case "PUT":

                responseStructure = ResponseStructure.success("资源更新成功");
                break;
            case "DELETE":

                responseStructure = ResponseStructure.success("资源删除成功");
                break;
            default:

                responseStructure = ResponseStructure.success();
                break;

        }

        // The controller's return value becomes the data field unchanged, including null.
        responseStructure.setData(body);

        // String 类型不能直接包装，所以要进行些特别的处理
        if (returnType.getParameterType() == String.class) {

            // A String return value is written by a converter that accepts only strings, so the
            // wrapper is serialized to JSON text here instead of being returned as an object.
            return JSONObject.toJSONString(responseStructure);
        }

        return responseStructure;
    }

    /**
     * 自定义异常处理程序
     */
    @ExceptionHandler(AbstractException.class)
    public ResponseEntity<ResponseStructure<String>> handleCustomException(AbstractException customException) {

        writeExceptionToLog(customException);

        ResponseStructure<String> responseStructure = ResponseStructure.fail(customException);

        // The HTTP status comes from the exception itself, not from a fixed value.
        return new ResponseEntity<>(responseStructure, customException.getHttpStatus());
    }

    /**
     * 请求接口参数校验异常
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ResponseStructure<String>> handleCustomException(ConstraintViolationException exception) {

        // All violation messages are kept and joined with "；", so messages "a" and "b" give "a；b".
        List<String> msgList = exception.getConstraintViolations().stream().map(ConstraintViolation::getMessage).collect(Collectors.toList());

        ParamValidationException paramValidationException = new ParamValidationException(ValidationExceptionStatusCodeEnum.ERR_INVALID_REQUEST_PARAMS, String.join("；", msgList));

        writeExceptionToLog(paramValidationException);

        ResponseStructure<String> responseStructure = ResponseStructure.fail(paramValidationException);

        return new ResponseEntity<>(responseStructure, paramValidationException.getHttpStatus());
    }

    /**
     * 请求接口参数校验异常
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<ResponseStructure<String>> handleValidationException(ValidationException exception) {

        // ConstraintViolationException is a subclass of ValidationException, but Spring picks the
        // closest matching handler, so only other ValidationExceptions reach this one.
        ParamValidationException paramValidationException = new ParamValidationException(ValidationExceptionStatusCodeEnum.ERR_INVALID_REQUEST_PARAMS, exception.getMessage());

        writeExceptionToLog(paramValidationException);

        ResponseStructure<String> responseStructure = ResponseStructure.fail(paramValidationException);

        return new ResponseEntity<>(responseStructure, paramValidationException.getHttpStatus());
    }

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(value = BindException.class)
    public ResponseEntity<ResponseStructure<String>> handleBindException(BindException exception) {

        // Only the first binding error's default message is reported, and any further errors are
        // dropped.
        String message = exception.getBindingResult().getAllErrors().get(0).getDefaultMessage();

        ParamValidationException paramValidationException = new ParamValidationException(ValidationExceptionStatusCodeEnum.ERR_INVALID_REQUEST_PARAMS, message);

        writeExceptionToLog(paramValidationException);

        ResponseStructure<String> responseStructure = ResponseStructure.fail(paramValidationException);

        return new ResponseEntity<>(responseStructure, paramValidationException.getHttpStatus());
    }

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<ResponseStructure<String>> handleGlobalException(Exception exception, NativeWebRequest request) {

        // 判断是否为 SSE 请求
        if (isSseEmitterRequest(request)) return null;

        // Prefers the cause's message. If the cause exists but its message is null, the empty
        // Optional falls back to the exception's own message.
        String message = String.format("未知异常：%s", Optional.ofNullable(exception.getCause()).map(Throwable::getMessage).orElse(exception.getMessage()));

        // Logged here with the stack trace because this exception is not an AbstractException and
        // cannot go through writeExceptionToLog.
        log.error(message, exception);

        BaseException baseException = new BaseException(BaseStatusEnum.ERR_UNKNOWN, message);

        ResponseStructure<String> responseStructure = ResponseStructure.fail(baseException);

        return new ResponseEntity<>(responseStructure, baseException.getHttpStatus());
    }

    /**
     * Treats a response whose content type is already text/event-stream as an SSE stream, so the
     * catch-all handler returns null instead of writing a JSON error body into it.
     */
    private boolean isSseEmitterRequest(NativeWebRequest request) {

        // The cast requires a servlet-backed request, and a missing response counts as not SSE.
        HttpServletResponse response = ((ServletWebRequest) request).getResponse();

        if (response == null) return false;

        String contentType = response.getContentType();

        // startsWith also matches a value with parameters, such as
        // "text/event-stream;charset=UTF-8".
        if (contentType != null && !contentType.isEmpty()) return contentType.startsWith(MediaType.TEXT_EVENT_STREAM_VALUE);

        return false;
    }

    /**
     * 记录系统自定义异常
     */
    private void writeExceptionToLog(AbstractException exception) {

        // The log line carries the status code and message of the exception, followed by the stack
        // trace.
        String errorMessage = String.format("错误代码：%s，错误描述信息：%s", exception.getCode(), exception.getMessage());

        log.error(errorMessage, exception);
    }

}
