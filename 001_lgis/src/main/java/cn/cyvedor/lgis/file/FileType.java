/*
 * Lists the file extensions that FileUtil's type checks compare against, each kept with its
 * leading dot, lower-cased.
 */
package cn.cyvedor.lgis.file;

public enum FileType {
    ZIP(".zip"),
    SHP(".shp"),
    TXT(".txt"),
    TIFF(".tiff"),
    TIF(".tif"),
    SHX(".shx"),
    DBF(".dbf"),
    PRJ(".prj");

    private final String value;

    FileType(String value) {
        this.value = value.toLowerCase();
    }

    public String getValue() {
        return value;
    }

}
