/*
 * Checks that an uploaded file, or every element of a list of uploaded files, has a file name
 * whose extension is in the set named by the annotation, compared without regard to case.
 * initialize fills that set once, then isValid picks a path by the value's runtime type and hands
 * each file to validateMultipartFileExtension, which uses getFileExtension.
 */
package cn.cyvedor.lgis.params.validation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.web.multipart.MultipartFile;

@ConditionalOnClass(Constraint.class)
public class MultipartFileExtensionValidator implements ConstraintValidator<MultipartFileExtensionAnno, Object> {

    private final Set<String> supportFileTypes = new HashSet<>();

    @Override
    public void initialize(MultipartFileExtensionAnno constraintAnnotation) {

        // 获取允许的文件扩展名列表
        String[] vals = constraintAnnotation.value();

        for (String val : vals) {

            // Lower-casing here and in getFileExtension lets an annotation value of "PDF" match
            // "report.pdf".
            supportFileTypes.add(val.toLowerCase());
        }
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext constraintValidatorContext) {

        // 用户未上传文件
        if (value == null) return true;
        // 用户上传了文件
        if (value instanceof List) {

            // An empty list passes, since the loop never runs and the method reaches the final
            // true.
            for (Object item : (List<?>) value) {

                if (item instanceof MultipartFile) {

                    if (!validateMultipartFileExtension((MultipartFile) item)) {

                        return false;
                    }
                } else {

                    // One element that is not a MultipartFile rejects the whole list.
                    return false;
                }

            }

            return true;
        }
        if (value instanceof MultipartFile) {

            return validateMultipartFileExtension((MultipartFile) value);
        }

        // Any other value type fails.
        return false;
    }

    private boolean validateMultipartFileExtension(MultipartFile file) {

        String fileName = file.getOriginalFilename();

        if (fileName == null) return false;

        String fileExtension = getFileExtension(fileName);

        // 判断文件类型是否支持
        return supportFileTypes.contains(fileExtension.toLowerCase());
    }

    private String getFileExtension(String fileName) {

        int lastDotIndex = fileName.lastIndexOf('.');

        // A name without a dot yields an empty extension.
        if (lastDotIndex == -1) return "";

        // Only the text after the last dot counts, so "a.tar.gz" gives "gz".
        return fileName.substring(lastDotIndex + 1).toLowerCase();
    }
}
