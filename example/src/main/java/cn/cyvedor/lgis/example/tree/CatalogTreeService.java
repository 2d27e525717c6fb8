package cn.cyvedor.lgis.example.tree;

import cn.cyvedor.lgis.mp.ltree.service.LTreeServiceImpl;

import org.springframework.stereotype.Service;

/**
 * 目录树服务
 */
@Service
public class CatalogTreeService extends LTreeServiceImpl<CatalogTreeMapper, CatalogTree, CatalogTreeVO> {

    /**
     * 根节点id，见 schema.sql
     */
    public static final String ROOT_ID = "root";
}
