/*
 * Declares a Bean Validation constraint, enforced by MultipartFileExtensionValidator, that carries
 * the allowed extensions, the failure message and the standard groups and payload attributes.
 */
package cn.cyvedor.lgis.params.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 上传文件扩展名校验，可用于单个 MultipartFile 或其列表
 */
@Documented
@Constraint(validatedBy = MultipartFileExtensionValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipartFileExtensionAnno {

    /**
     * 允许的文件扩展名（不含 .），例如 {"shp", "zip"}
     */
    String[] value();

    // Bean Validation requires message, groups and payload on every constraint annotation, and an
    // empty groups array puts the constraint in the Default group.
    String message() default "不支持的文件类型";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
