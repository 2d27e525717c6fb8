/*
 * Exercises CatalogTreeService on a catalog_tree table whose path column is a PostgreSQL ltree:
 * adding single nodes and batches, reading a subtree, deleting it physically or logically, and
 * moving nodes inside, before or after other nodes. Every test starts from a tree that holds only
 * the root row, builds its nodes through the add and preset helpers, and then checks the results
 * through the service's VO tree or through direct SQL on the table. The move tests follow sort
 * numbers and label-exact path rewrites, and the last test checks the message of each rejected
 * move.
 */
package cn.cyvedor.lgis.example.tree;

import static cn.cyvedor.lgis.example.tree.CatalogTreeService.ROOT_ID;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.cyvedor.lgis.mp.ltree.enums.LtreeMoveTypeEnum;
import cn.cyvedor.lgis.mp.ltree.pojo.dto.LTreeDTO;
import cn.cyvedor.lgis.mp.ltree.pojo.dto.MoveNodeDTO;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class CatalogTreeServiceTest {

    @Resource
    private CatalogTreeService service;

    @Resource
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void keepOnlyTheRoot() {
        // Removes every row except the root, so sort numbers restart at 1 and earlier tests leave
        // nothing behind; the root row itself must already be in the table.
        jdbcTemplate.update("delete from catalog_tree where id <> ?", ROOT_ID);
    }

    private CatalogTree add(String name, String parentId) {
        LTreeDTO dto = new LTreeDTO();
        dto.setName(name);
        dto.setParentNodeId(parentId);
        CatalogTree node = new CatalogTree();
        // addNode fills the given entity, and the tests later read its id, path and sort from it.
        service.addNode(node, dto, CatalogTree.class);
        return node;
    }

    private CatalogTreeVO tree(String id) {
        return service.getById(id, CatalogTreeVO.class, CatalogTree.class);
    }

    private List<String> childNames(CatalogTree node) {
        return tree(node.getId()).getChildren().stream().map(CatalogTreeVO::getName).collect(Collectors.toList());
    }

    private void move(CatalogTree moved, CatalogTree target, LtreeMoveTypeEnum moveType) {
        MoveNodeDTO dto = new MoveNodeDTO();
        dto.setMovedId(moved.getId());
        dto.setTargetId(target.getId());
        dto.setMoveType(moveType);
        // ROOT_ID is passed so that the service can refuse to move the root or to place a node
        // beside it.
        service.moveNode(dto, ROOT_ID, CatalogTree.class);
    }

    private String pathOf(CatalogTree node) {
        // The path is read from the table because the entities held here keep the path they had
        // before a move.
        return jdbcTemplate.queryForObject("select path::text from catalog_tree where id = ?", String.class, node.getId());
    }

    @Test
    void readsANodeWithItsSubtreeInSortOrder() {
        CatalogTree area = add("area", ROOT_ID);
        CatalogTree city = add("city", area.getId());
        add("town", area.getId());
        add("street", city.getId());

        CatalogTreeVO vo = tree(area.getId());

        // The root's path is "root", so a child of the root has path "root.<id>".
        assertThat(vo.getPath()).isEqualTo("root." + area.getId());
        assertThat(vo.getChildren()).extracting(CatalogTreeVO::getName).containsExactly("city", "town");
        assertThat(vo.getChildren().get(0).getChildren()).extracting(CatalogTreeVO::getName).containsExactly("street");
        assertThat(vo.getChildren().get(1).getChildren()).isEmpty();
    }

    @Test
    void addsNodesOneByOneAndInABatchWithPresetIdsAndPaths() {
        CatalogTree area = add("area", ROOT_ID);
        CatalogTree first = add("first", area.getId());

        CatalogTree second = new CatalogTree();
        second.setId("second");
        second.setName("second");
        second.setPath(area.getPath() + ".second");
        CatalogTree third = new CatalogTree();
        third.setId("third");
        third.setName("third");
        third.setPath(area.getPath() + ".third");
        // Ids and paths are set by the caller here; sorts continue after the existing child, so
        // first, second and third get 1, 2 and 3.
        service.batchInsertNodeBySameParentNode(List.of(second, third), CatalogTree.class);

        assertThat(first.getPath()).isEqualTo(area.getPath() + "." + first.getId());
        assertThat(List.of(first.getSort(), second.getSort(), third.getSort())).containsExactly(1, 2, 3);
        assertThat(childNames(area)).containsExactly("first", "second", "third");
        // A parent id that does not exist is refused with this message.
        assertThatThrownBy(() -> add("orphan", "missing")).hasMessage("父节点不存在或不合法");
    }

    @Test
    void deletesASubtreeOrMarksItDeleted() {
        CatalogTree area = add("area", ROOT_ID);
        CatalogTree city = add("city", area.getId());
        add("street", city.getId());
        CatalogTree town = add("town", area.getId());
        add("village", town.getId());

        service.deleteNode(city.getId(), CatalogTree.class);
        service.logicDeleteNode(town.getId(), CatalogTree.class);

        // <@ matches the node and all its descendants, so a count of zero means city and street
        // are both gone.
        assertThat(jdbcTemplate.queryForObject("select count(*) from catalog_tree where path <@ ?::ltree", Integer.class, city.getPath())).isZero();
        // Logic delete keeps both rows, town and village, and sets is_deleted on each of them.
        assertThat(jdbcTemplate.queryForList("select is_deleted from catalog_tree where path <@ ?::ltree", Boolean.class, town.getPath()))
                .containsExactly(true, true);
        // getById leaves out flagged nodes: city was removed and town is flagged, so area has no
        // children left.
        assertThat(tree(area.getId()).getChildren()).isEmpty();
    }

    @Test
    void movesInsideBeforeAndAfterWithinAndAcrossParents() {
        CatalogTree left = add("left", ROOT_ID);
        CatalogTree a = add("a", left.getId());
        CatalogTree b = add("b", left.getId());
        CatalogTree c = add("c", left.getId());
        CatalogTree right = add("right", ROOT_ID);
        CatalogTree x = add("x", right.getId());
        CatalogTree branch = add("branch", right.getId());
        CatalogTree leaf = add("leaf", branch.getId());

        // Before the move the sorts are a 1, b 2, c 3; putting c before a renumbers the siblings
        // to c 1, a 2, b 3.
        move(c, a, LtreeMoveTypeEnum.BEFORE);
        assertThat(tree(left.getId()).getChildren()).extracting(CatalogTreeVO::getName, CatalogTreeVO::getSort)
                .containsExactly(tuple("c", 1), tuple("a", 2), tuple("b", 3));
        move(c, b, LtreeMoveTypeEnum.AFTER);
        assertThat(childNames(left)).containsExactly("a", "b", "c");
        move(a, c, LtreeMoveTypeEnum.AFTER);
        assertThat(childNames(left)).containsExactly("b", "c", "a");

        // INNER appends the node as the last child of the target, and the paths of the whole
        // subtree are rewritten, leaf included.
        move(branch, left, LtreeMoveTypeEnum.INNER);
        assertThat(childNames(left)).containsExactly("b", "c", "a", "branch");
        assertThat(pathOf(leaf)).isEqualTo(left.getPath() + "." + branch.getId() + "." + leaf.getId());

        // A move before a node under another parent moves the subtree as well, which is checked
        // through leaf's path.
        move(branch, x, LtreeMoveTypeEnum.BEFORE);
        assertThat(childNames(right)).containsExactly("branch", "x");
        assertThat(pathOf(leaf)).isEqualTo(right.getPath() + "." + branch.getId() + "." + leaf.getId());
        // Once b leaves, the old parent keeps c and a in their order.
        move(b, x, LtreeMoveTypeEnum.AFTER);
        assertThat(childNames(right)).containsExactly("branch", "x", "b");
        assertThat(childNames(left)).containsExactly("c", "a");
    }

    /** A node whose id the caller gives, added through the batch insert. */
    private CatalogTree preset(String id, String parentPath) {
        CatalogTree node = new CatalogTree();
        node.setId(id);
        node.setName(id);
        // The path is the parent path plus the id as the last label.
        node.setPath(parentPath + "." + id);
        service.batchInsertNodeBySameParentNode(List.of(node), CatalogTree.class);
        return node;
    }

    /**
     * The ids share text: n1 is a prefix of n10, and "root" appears inside "myroot". The path
     * rewrite must replace whole labels only, not matching text.
     */
    @Test
    void movesNodesWhoseIdsShareText() {
        CatalogTree parent = add("parent", ROOT_ID);
        CatalogTree n1 = preset("n1", parent.getPath());
        CatalogTree n10 = preset("n10", parent.getPath());
        CatalogTree p = preset("p", "root");
        CatalogTree myroot = preset("myroot", p.getPath());
        CatalogTree z = preset("z", "root");

        move(n1, n10, LtreeMoveTypeEnum.INNER);
        assertThat(pathOf(n1)).isEqualTo(parent.getPath() + ".n10.n1");
        // p's subtree holds myroot; only the leading labels change, and the "root" inside "myroot"
        // stays untouched.
        move(p, z, LtreeMoveTypeEnum.INNER);
        assertThat(pathOf(myroot)).isEqualTo("root.z.p.myroot");
        // z, with p and myroot under it, moves under parent before n10, and the new prefix reaches
        // down to myroot.
        move(z, n10, LtreeMoveTypeEnum.BEFORE);
        assertThat(childNames(parent)).containsExactly("z", "n10");
        assertThat(pathOf(myroot)).isEqualTo(parent.getPath() + ".z.p.myroot");
    }

    @Test
    void refusesEachInvalidMove() {
        // The root entity only needs its id, because moves are looked up by id.
        CatalogTree root = new CatalogTree();
        root.setId(ROOT_ID);
        CatalogTree missing = new CatalogTree();
        missing.setId("missing");
        CatalogTree parent = add("parent", ROOT_ID);
        CatalogTree child = add("child", parent.getId());

        assertThatThrownBy(() -> move(root, parent, LtreeMoveTypeEnum.INNER)).hasMessage("根节点不允许移动");
        assertThatThrownBy(() -> move(missing, parent, LtreeMoveTypeEnum.INNER)).hasMessage("被移动的节点不存在");
        assertThatThrownBy(() -> move(parent, missing, LtreeMoveTypeEnum.INNER)).hasMessage("目标节点不存在");
        // BEFORE and AFTER the root are refused, since the root has no parent to share.
        assertThatThrownBy(() -> move(parent, root, LtreeMoveTypeEnum.BEFORE)).hasMessage("不能移动到根节点的前后");
        assertThatThrownBy(() -> move(parent, parent, LtreeMoveTypeEnum.AFTER)).hasMessage("移动的节点和目标节点不能相同");
        // Moving a node into its own descendant is refused.
        assertThatThrownBy(() -> move(parent, child, LtreeMoveTypeEnum.INNER)).hasMessage("目标节点不能是移动节点的子节点");
    }
}
