package cn.cyvedor.lgis.mp.operator;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 目录节点VO基类
 */
@Data
public class CatalogNodeVO {
    /**
     * 子节点
     */
    private List<CatalogNodeVO> children = new ArrayList<>();
}
