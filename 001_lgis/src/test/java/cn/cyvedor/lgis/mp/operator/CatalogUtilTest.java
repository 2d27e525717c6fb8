/*
 * Tests CatalogUtil.asTree, which nests flat catalog entities into CatalogNodeVO trees through a
 * factory the caller supplies, and tests getParentNodePath.
 */
package cn.cyvedor.lgis.mp.operator;

import static org.assertj.core.api.Assertions.assertThat;

import cn.cyvedor.lgis.mp.entity.BaseCatalogNodeEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CatalogUtilTest {

    /**
     * Records each entity's path so the tests can read back which node landed where.
     */
    static class NodeVO extends CatalogNodeVO {
        final String path;

        NodeVO(BaseCatalogNodeEntity entity) {
            this.path = entity.getPath();
        }
    }

    private static BaseCatalogNodeEntity node(String path, String level) {
        BaseCatalogNodeEntity entity = new BaseCatalogNodeEntity();
        entity.setPath(path);
        entity.setLevel(level);
        return entity;
    }

    private static List<String> childPaths(CatalogNodeVO vo) {
        return vo.getChildren().stream().map(child -> ((NodeVO) child).path).collect(Collectors.toList());
    }

    @Test
    void buildsATreeFromTheRootLevelOrFromTheFirstEntry() {
        // The entries are out of order. The root is picked by its level "root", not by position,
        // and x.y, whose parent x is absent, ends up nowhere under r.
        List<BaseCatalogNodeEntity> catalog = List.of(node("r.a", "1"), node("r", "root"), node("r.a.b", "2"), node("r.c", "1"), node("x.y", "1"));

        NodeVO root = CatalogUtil.asTree(catalog, NodeVO::new);
        assertThat(root.path).isEqualTo("r");
        assertThat(childPaths(root)).containsExactly("r.a", "r.c");
        assertThat(childPaths(root.getChildren().get(0))).containsExactly("r.a.b");

        // With true, the first entry becomes the root whatever its level, so r.a heads the tree.
        NodeVO first = CatalogUtil.asTree(List.of(node("r.a", "1"), node("r.a.b", "2")), NodeVO::new, true);
        assertThat(first.path).isEqualTo("r.a");
        assertThat(childPaths(first)).containsExactly("r.a.b");
        NodeVO firstAtTop = CatalogUtil.asTree(List.of(node("r", "1"), node("r.a", "2")), NodeVO::new, true);
        assertThat(childPaths(firstAtTop)).containsExactly("r.a");
    }

    @Test
    void givesTheSecondToLastLabelAsParent() {
        // The parent is given as one label, the second to last, and a path with a single label has
        // none.
        assertThat(CatalogUtil.getParentNodePath("a.b.c")).isEqualTo("b");
        assertThat(CatalogUtil.getParentNodePath("a")).isNull();
    }
}
