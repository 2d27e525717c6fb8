package cn.cyvedor.lgis.mp.ltree.pojo.vo;

import java.util.List;

import lombok.Data;

/**
 * ltree 树节点VO基类
 *
 * @param <V> 子节点类型
 */
@Data
public class LTreeBaseVO<V extends LTreeBaseVO<V>> {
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
    /**
     * 子节点
     */
    private List<V> children;
}
