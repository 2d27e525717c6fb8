/*
 * Lists extensions accepted for spatial parsing; each value is lowercased on construction.
 */
package cn.cyvedor.lgis.vector;

/**
 * 支持解析的空间数据类型
 */
public enum SpatialFileType {

    SHP_ZIP(".zip"), TXT(".txt"), TIF(".tif"), TIFF(".tiff"), SHP(".shp");

    private final String value;

    SpatialFileType(String value) {
        this.value = value.toLowerCase();
    }

    public String getValue() {
        return value;
    }
}
