package cn.cyvedor.lgis.example.tree;

import cn.cyvedor.lgis.mp.ltree.mapper.LTreeBaseMapper;

/**
 * 目录树 Mapper
 */
public interface CatalogTreeMapper extends LTreeBaseMapper<CatalogTree> {
}
