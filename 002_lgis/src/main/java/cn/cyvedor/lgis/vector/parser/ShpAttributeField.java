/*
 * Immutable description of one attribute column: its name, alias, type string and length.
 */
package cn.cyvedor.lgis.vector.parser;

public class ShpAttributeField {

    /**
     * 属性字段名
     */
    private final String name;
    /**
     * 属性字段别名
     */
    private final String alias;
    /**
     * 属性字段类型
     */
    private final String type;
    /**
     * 属性字段长度
     */
    private final Integer length;

    /**
     * length is a boxed Integer and may be null; ShpParser passes null for it, uses the field name
     * as the alias too, and stores the type name lowercased.
     */
    public ShpAttributeField(String name, String alias, String type, Integer length) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public Integer getLength() {
        return length;
    }

}
