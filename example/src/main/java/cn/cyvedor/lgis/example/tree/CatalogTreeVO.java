package cn.cyvedor.lgis.example.tree;

import cn.cyvedor.lgis.mp.ltree.pojo.vo.LTreeBaseVO;

/**
 * 目录树节点VO
 */
public class CatalogTreeVO extends LTreeBaseVO<CatalogTreeVO> {
}
