package cn.cyvedor.lgis.example.tree;

import cn.cyvedor.lgis.mp.ltree.pojo.entity.LTreeBaseEntity;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 目录树节点，表结构见 schema.sql
 */
@TableName("catalog_tree")
public class CatalogTree extends LTreeBaseEntity {
}
