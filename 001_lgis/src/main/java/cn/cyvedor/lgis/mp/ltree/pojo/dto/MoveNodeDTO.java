package cn.cyvedor.lgis.mp.ltree.pojo.dto;

import cn.cyvedor.lgis.mp.ltree.enums.LtreeMoveTypeEnum;

import lombok.Data;

/**
 * Input to moveNode. For INNER the target becomes the parent; for BEFORE and AFTER it is the
 * sibling to sit beside.
 */
@Data
public class MoveNodeDTO {
    /**
     * 被移动的节点的id
     */
    private String movedId;
    /**
     * 目标节点的id
     */
    private String targetId;
    /**
     * 移动的类型
     * <p>
     * 1.内部移动：在目标节点内部移动
     * <p>
     * 2.前面移动：在目标节点的前面，兄弟节点
     * <p>
     * 3.后面移动：在目标节点的后面，兄弟节点
     */
    private LtreeMoveTypeEnum moveType;
}
