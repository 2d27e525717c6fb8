/*
 * Abstract unchecked base exception; subclasses pass a message, a cause, or both through its
 * protected constructors.
 */
package cn.cyvedor.lgis.exception;

/**
 * lgis-tools通用异常
 */
public abstract class LgisToolsException extends RuntimeException {
    protected LgisToolsException(String message) {
        super(message);
    }

    protected LgisToolsException(String message, Throwable cause) {
        super(message, cause);
    }

    protected LgisToolsException(Throwable cause) {
        super(cause);
    }
}
