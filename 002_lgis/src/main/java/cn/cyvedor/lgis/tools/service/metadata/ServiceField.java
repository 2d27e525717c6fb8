/*
 * Mutable holder for a service field's name, alias, type and length, filled through setters. The
 * type is kept as text, and the length is a boxed Integer that stays null until it is set.
 */
package cn.cyvedor.lgis.tools.service.metadata;

/**
 * <p>
 *      服务字段信息
 * </p>
 *
 **/
public class ServiceField {
    private String name;
    private String alias;
    private String type;
    private Integer length;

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

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLength(Integer length) {
        this.length = length;
    }
}
