/*
 * Describes one attribute column of a Shapefile by name, alias and Java value type. Instances are
 * immutable, so Wkt2ShpGenerator builds new ones when it shortens names.
 */
package cn.cyvedor.lgis.tools.vector.generator;

/**
 * Shapefile 属性字段定义
 */
public class ShpField {

    /**
     * 字段名称
     */
    private final String name;

    /**
     * 字段别名
     */
    private final String alias;

    /**
     * 字段类型，例如 String.class、Integer.class、Date.class
     */
    private final Class<?> type;

    public ShpField(String name, String alias, Class<?> type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Class<?> getType() {
        return type;
    }
}
