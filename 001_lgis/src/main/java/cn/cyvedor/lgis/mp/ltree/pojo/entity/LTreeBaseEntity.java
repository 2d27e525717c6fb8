package cn.cyvedor.lgis.mp.ltree.pojo.entity;

import lombok.Data;

/**
 * ltree 树节点实体基类，path 为 ltree 路径，例如 root.a.b
 */
@Data
public class LTreeBaseEntity {
    /**
     * 节点id
     */
    private String id;
    /**
     * 节点名称
     */
    private String name;
    /**
     * 节点路径
     */
    private String path;
    /**
     * 排序分
     */
    private Integer sort;
}
