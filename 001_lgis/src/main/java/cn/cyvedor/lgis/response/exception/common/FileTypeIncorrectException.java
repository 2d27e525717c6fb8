/*
 * Checked exception, unlike the AbstractException family, so callers must catch or declare it; it
 * carries no status code and only forwards message, cause and stack-trace options to Exception.
 */
package cn.cyvedor.lgis.response.exception.common;

public class FileTypeIncorrectException extends Exception{
    public FileTypeIncorrectException(String message) {
        super(message);
    }

    public FileTypeIncorrectException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileTypeIncorrectException(Throwable cause) {
        super(cause);
    }

    public FileTypeIncorrectException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
