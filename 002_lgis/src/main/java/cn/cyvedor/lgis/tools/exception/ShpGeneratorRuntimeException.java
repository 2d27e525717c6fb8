/*
 * Signals a runtime failure while generating a Shapefile, as an LgisToolsException with a message
 * only.
 */
package cn.cyvedor.lgis.tools.exception;

import cn.cyvedor.lgis.exception.LgisToolsException;

/**
 * Shp文件生成运行异常
 */
public class ShpGeneratorRuntimeException extends LgisToolsException {

    public ShpGeneratorRuntimeException(String message) {
        super(message);
    }
}
