/*
 * Carries the name and parent id that addNode reads to create a new child node.
 */
package cn.cyvedor.lgis.mp.ltree.pojo.dto;

import lombok.Data;

@Data
public class LTreeDTO {
    /**
     * 节点名称
     */
    private String name;

    /**
     * 父节点id
     */
    private String parentNodeId;

}
