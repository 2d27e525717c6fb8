/*
 * Classifies service data as vector or raster, each carrying a lowercase string value.
 */
package cn.cyvedor.lgis.tools.service.metadata;

public enum ServiceDataType {
    VECTOR("vector"), RASTER("raster");

    private final String value;

    ServiceDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
