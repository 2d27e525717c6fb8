/*
 * Names the three places a moved node can go: inside the target as a child, or beside it before or
 * after.
 */
package cn.cyvedor.lgis.mp.ltree.enums;

/**
 * 移动树节点的方式枚举
 */
public enum LtreeMoveTypeEnum {
    /**
     * 内部移动
     */
    INNER("inner"),
    /**
     * 前面移动
     */
    BEFORE("before"),
    /**
     * 后面移动
     */
    AFTER("after");

    /**
     * Lowercase text form of each constant.
     */
    private final String value;

    LtreeMoveTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
