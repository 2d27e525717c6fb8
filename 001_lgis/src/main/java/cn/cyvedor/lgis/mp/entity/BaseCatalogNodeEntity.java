package cn.cyvedor.lgis.mp.entity;

import lombok.Data;

/**
 * 目录节点实体基类
 */
@Data
public class BaseCatalogNodeEntity {
    /**
     * 节点路径，以 . 分隔，例如 a.b.c
     */
    private String path;
    /**
     * 节点层级，"root" 表示根节点
     */
    private String level;
}
