/*
 * Holds one attribute column's name, alias, type and length, each set once in the constructor.
 * ShpParser builds these with the alias equal to the name, a lowercased type name and a null
 * length.
 */
package cn.cyvedor.lgis.tools.vector.parser;

/**
 * 类描述：属性字段定义
 */
public class ShpAttributeField {

    private final String name;

    private final String alias;

    private final String type;

    private final Integer length;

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
