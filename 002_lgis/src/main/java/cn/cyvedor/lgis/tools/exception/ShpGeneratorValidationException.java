/*
 * Signals input rejected while generating a Shapefile; Wkt2ShpGenerator throws it when a WKT
 * string cannot be parsed.
 */
package cn.cyvedor.lgis.tools.exception;

import cn.cyvedor.lgis.exception.LgisToolsException;

/**
 * Shp文件生成校验异常
 */
public class ShpGeneratorValidationException extends LgisToolsException {

    public ShpGeneratorValidationException(String message) {
        super(message);
    }
}
