/*
 * Maps REST endpoints for the catalog tree onto CatalogTreeService. Each call passes the entity
 * class, and where needed the VO class, so the generic tree service knows which table and view
 * types to use. The node returned by the create endpoint carries the id the service assigns.
 */
package cn.cyvedor.lgis.example.tree;

import cn.cyvedor.lgis.mp.ltree.pojo.dto.LTreeDTO;
import cn.cyvedor.lgis.mp.ltree.pojo.dto.MoveNodeDTO;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 目录树接口
 */
@RestController
@RequestMapping("/tree")
public class CatalogTreeController {

    @Resource
    private CatalogTreeService catalogTreeService;

    @GetMapping("/{id}")
    public CatalogTreeVO getById(@PathVariable String id) {
        // The service loads the CatalogTree row and builds a CatalogTreeVO from it; the web test
        // shows an unknown id ending in a 500 response.
        return catalogTreeService.getById(id, CatalogTreeVO.class, CatalogTree.class);
    }

    @PostMapping
    public CatalogTree addNode(@RequestBody LTreeDTO ltreeDTO) {
        // The service fills this empty node from the DTO, so returning it gives the caller the new
        // id.
        CatalogTree node = new CatalogTree();
        catalogTreeService.addNode(node, ltreeDTO, CatalogTree.class);
        return node;
    }

    /**
     * 批量插入同一父节点下的节点，id 和 path 由调用方给出
     */
    @PostMapping("/batch")
    public List<CatalogTree> batchInsert(@RequestBody List<CatalogTree> nodes) {
        // The list is returned as received after the insert, including the ids and paths the
        // caller supplied.
        catalogTreeService.batchInsertNodeBySameParentNode(nodes, CatalogTree.class);
        return nodes;
    }

    @DeleteMapping("/{id}")
    public void deleteNode(@PathVariable String id) {
        catalogTreeService.deleteNode(id, CatalogTree.class);
    }

    @DeleteMapping("/{id}/logic")
    public void logicDeleteNode(@PathVariable String id) {
        // This routes to the service's logicDeleteNode, on a separate path from deleteNode above.
        catalogTreeService.logicDeleteNode(id, CatalogTree.class);
    }

    /**
     * 移动节点，参数以表单或查询参数给出：movedId、targetId、moveType（INNER、BEFORE、AFTER）
     */
    @PutMapping("/move")
    public void moveNode(MoveNodeDTO moveNodeDTO) {
        // With no @RequestBody, the DTO is bound from form or query parameters. ROOT_ID tells the
        // service which node is the root. An unknown moveType is refused with a 400 and code
        // 100100.
        catalogTreeService.moveNode(moveNodeDTO, CatalogTreeService.ROOT_ID, CatalogTree.class);
    }
}
