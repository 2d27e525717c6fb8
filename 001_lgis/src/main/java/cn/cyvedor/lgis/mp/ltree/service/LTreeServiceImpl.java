package cn.cyvedor.lgis.mp.ltree.service;

import cn.cyvedor.lgis.mp.ltree.enums.LtreeMoveTypeEnum;
import cn.cyvedor.lgis.mp.ltree.mapper.LTreeBaseMapper;
import cn.cyvedor.lgis.mp.ltree.pojo.dto.LTreeDTO;
import cn.cyvedor.lgis.mp.ltree.pojo.dto.MoveNodeDTO;
import cn.cyvedor.lgis.mp.ltree.pojo.entity.LTreeBaseEntity;
import cn.cyvedor.lgis.mp.ltree.pojo.vo.LTreeBaseVO;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class LTreeServiceImpl<M extends LTreeBaseMapper<E>, E extends LTreeBaseEntity, V extends LTreeBaseVO<V>> extends ServiceImpl<LTreeBaseMapper<E>, E> {
    @Resource
    private LTreeBaseMapper<E> mapper;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * 根据id获取树节点
     *
     * @param id          id
     * @param voClazz     vo类
     * @param entityClazz 实体类
     * @return 树节点
     */
    public V getById(String id, Class<V> voClazz, Class<E> entityClazz) {
        // Throws NullPointerException if the entity class has no @TableName annotation.
        String tableName = entityClazz.getAnnotation(TableName.class).value();
        List<E> entities = mapper.getSelfAndChildrenById(id, tableName);
        return buildTreeVO(entities, id, voClazz);
    }


    /**
     * 根据实体类列表和根节点id构建树vo
     *
     * @param entities List<E>
     * @param rootId   根节点id
     * @param voClazz  vo类
     * @return 树vo的根节点
     */
    private V buildTreeVO(List<E> entities, String rootId, Class<V> voClazz) {
        // 存储每个父节点的子节点列表
        Map<String, List<V>> nodeMap = new HashMap<>();
        V rootVO = null;
        try {
            for (E entity : entities) {
                // 如果是需要的根节点，则创建根节点vo
                if (entity.getId().equals(rootId)) {
                    // The VO class needs a no-argument constructor. Reflection failures are
                    // rethrown unchecked below.
                    rootVO = voClazz.getDeclaredConstructor().newInstance();
                    BeanUtils.copyProperties(entity, rootVO);
                    rootVO.setChildren(new ArrayList<>());
                    continue;
                }
                // 创建节点vo
                V vo = voClazz.getDeclaredConstructor().newInstance();
                BeanUtils.copyProperties(entity, vo);
                vo.setChildren(new ArrayList<>());


                // The parent id is the second-to-last path label, e.g. path r.a.b gives parent a.
                // A non-root row with a one-label path would throw ArrayIndexOutOfBoundsException.
                String[] paths = entity.getPath().split("\\.");
                String parentId = paths[paths.length - 2];
                // 将该节点加入到父节点的子节点中，没有则生成列表
                List<V> children = nodeMap.computeIfAbsent(parentId, k -> new ArrayList<>());
                children.add(vo);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // 如果根节点不存在，则没有根节点
        if (rootVO == null) throw new RuntimeException("没有根节点");
        // 保存栈结构，用于构建树结构
        Deque<V> stack = new ArrayDeque<>();
        // Children lists keep query order, which is by sort, so siblings come out sorted. Rows
        // whose parent is never reached from the root are left out of the result.
        stack.push(rootVO);
        // 遍历构建树结构
        while (!stack.isEmpty()) {
            // 取出最上层的元素
            V currentNode = stack.pop();
            // 遍历子列表
            List<V> children = nodeMap.getOrDefault(currentNode.getId(), new ArrayList<>());
            // 为该节点的子列表设置构造好的子节点的集合
            currentNode.setChildren(children);
            // 将本次遍历生成的子节点放入栈中
            stack.addAll(children);
        }
        return rootVO;
    }

    /**
     * 添加树节点
     *
     * @param e           实体类
     * @param ltreeDTO    节点名称和父节点id
     * @param entityClazz 实体类
     */
    public void addNode(E e, LTreeDTO ltreeDTO, Class<E> entityClazz) {
        String tableName = entityClazz.getAnnotation(TableName.class).value();
        // 查询父节点
        E parentNode = mapper.selectById(ltreeDTO.getParentNodeId());
        if (parentNode == null || parentNode.getPath() == null)
            throw new RuntimeException("父节点不存在或不合法");
        // 查询下一级节点信息
        List<E> nextLevelNodes = mapper.queryNextLevelNodesByPath(parentNode.getPath(), tableName);
        // 获取下一级节点中最大的排序值，若没有，则将排序值设置为0
        Integer maxSort = nextLevelNodes.stream().map(LTreeBaseEntity::getSort).max(Comparator.naturalOrder()).orElse(0);
        // 生成要插入的节点id
        String id = UUID.randomUUID().toString().replace("-", "");
        // 设置要插入的节点信息
        e.setId(id);
        e.setName(ltreeDTO.getName());
        // e.g. parent path r.a and new id f3c1 give r.a.f3c1. The dashless UUID keeps the label to
        // letters and digits.
        e.setPath(parentNode.getPath() + "." + id);
        // Appends after the existing children: sorts 1, 2, 5 give 6, and no children gives 1.
        e.setSort(maxSort + 1);
        // 保存
        save(e);
    }


    /**
     * 批量插入同一个父节点的树节点，例如：父节点下的子节点是一个列表
     *
     * @param entities    父节点下的子节点的列表，使用该方法前，需要自行生成要插入节点的id，以及路径
     * @param entityClazz 实体类
     */
    public void batchInsertNodeBySameParentNode(List<E> entities, Class<E> entityClazz) {
        // Preconditions: entities is non-empty, since get(0) throws otherwise. Every path must
        // already be set, and all entities share the parent named by the first path's
        // second-to-last label.
        String tableName = entityClazz.getAnnotation(TableName.class).value();
        // 获取第一个节点的path字段，来获取节点的父节点id
        String[] paths = entities.get(0).getPath().split("\\.");
        // 获取父节点
        E parentNode = mapper.selectById(paths[paths.length - 2]);
        if (parentNode == null || parentNode.getPath() == null)
            throw new RuntimeException("父节点不存在或不合法");
        // 查询下一级节点信息
        List<E> nextLevelNodes = mapper.queryNextLevelNodesByPath(parentNode.getPath(), tableName);
        // 获取下一级节点中最大的排序值，若没有，则将排序值设置为0
        int maxSort = nextLevelNodes.stream().map(LTreeBaseEntity::getSort).max(Comparator.naturalOrder()).orElse(0);

        // 设置每个节点的排序值
        for (int i = 0; i < entities.size(); i++) {
            // With a current maximum of 4, three entities get 5, 6 and 7 in list order.
            entities.get(i).setSort(maxSort + i + 1);
        }
        // 保存
        saveBatch(entities);
    }


    /**
     * 删除树节点
     *
     * @param id          树节点id
     * @param entityClazz 实体类
     */
    public void deleteNode(String id, Class<E> entityClazz) {
        String tableName = entityClazz.getAnnotation(TableName.class).value();
        // Physically deletes the node and every row whose path lies beneath it, whether or not
        // is_deleted is already set.
        mapper.deleteByIdAndChildren(id, tableName);
    }

    /**
     * 逻辑删除树节点
     *
     * @param id          树节点id
     * @param entityClazz 实体类
     */
    public void logicDeleteNode(String id, Class<E> entityClazz) {
        String tableName = entityClazz.getAnnotation(TableName.class).value();
        // Sets is_deleted on the node and all its descendants; the rows stay in the table.
        mapper.logicDeleteNodeById(id, tableName);
    }

    /**
     * 移动树节点：移动到目标节点内部，或目标节点的前面、后面
     *
     * @param moveNodeDTO 被移动的节点id，目标节点，移动类型
     * @param rootId      根节点id
     * @param entityClazz 实体类
     */
    public void moveNode(MoveNodeDTO moveNodeDTO, String rootId, Class<E> entityClazz) {
        String tableName = entityClazz.getAnnotation(TableName.class).value();

        String movedId = moveNodeDTO.getMovedId();
        String targetId = moveNodeDTO.getTargetId();
        // 从数据库查询被移动的节点的详细表实体
        E movedLTreeEntity = mapper.selectById(movedId);
        // 从数据库查询目标节点的详细表实体
        E targetLTreeEntity = mapper.selectById(targetId);

        // 移动树节点其参数校验
        parameterVerify(movedId, targetId, moveNodeDTO.getMoveType(), movedLTreeEntity, targetLTreeEntity, rootId);

        // A null moveType ends in NullPointerException, either here or in parameterVerify.
        switch (moveNodeDTO.getMoveType()) {
            case INNER:
                // 获取代理该对象，避免因方法被加上 @Transactional 注解而失效的问题
                LTreeServiceImpl proxyObject = applicationContext.getBean(LTreeServiceImpl.class);
                proxyObject.movedInnerTargetNode(movedLTreeEntity, targetLTreeEntity, tableName);
                break;
            case BEFORE:
                // 移动到目标节点前面
                this.movedBeforeTargetNode(movedLTreeEntity, targetLTreeEntity, tableName);
                break;
            case AFTER:
                // 移动到目标节点后面
                this.movedAfterTargetNode(movedLTreeEntity, targetLTreeEntity, tableName);
                break;
            default:
                throw new RuntimeException("不支持的移动类型");
        }
    }

    /**
     * 将被移动的树节点移动到目标树节点内部（目标节点的子节点）
     *
     * @param movedLTreeEntity  被移动的树节点
     * @param targetLTreeEntity 目标节点
     * @param tableName         表名
     */
    @Transactional
    public void movedInnerTargetNode(E movedLTreeEntity, E targetLTreeEntity, String tableName) {
        // 被移动的树节点id
        String movedId = movedLTreeEntity.getId();
        // 获取被移动节点以及子节点
        List<E> lTreeEntities = mapper.getSelfAndChildrenById(movedId, tableName);
        // 获取被移动树节点的父节点
        E movedParentNode = mapper.getParentByChildId(movedId, tableName);
        // 获取目标树节点的子节点
        List<E> nextLevelNodes = mapper.queryNextLevelNodesByPath(targetLTreeEntity.getPath(), tableName);
        // 获取目标树节点的子节点中排序最大的树节点，若没有子节点，则最大设置为0
        int maxSort = nextLevelNodes.stream().map(LTreeBaseEntity::getSort).max(Comparator.naturalOrder()).orElse(0);

        // 循环更新树节点的路径
        for (E entity : lTreeEntities) {
            // 去掉开头的 parentNode 的 path，换成 targetLTree 路径
            entity.setPath(targetLTreeEntity.getPath() + entity.getPath().substring(movedParentNode.getPath().length()));
            // 如果是被移动的节点本身，则排到目标节点所有子节点的后面
            if (entity.getId().equals(movedId)) {
                // Only the moved node gets a new sort, placing it after the target's current
                // children. Descendants keep theirs, since their order under their own parents
                // does not change.
                entity.setSort(maxSort + 1);
            }
            // Every row of the subtree is written with its new path: moved path r.a.m.c under
            // parent r.a, moved into target r.t, becomes r.t.m.c.
            mapper.updateById(entity);
        }
    }

    /**
     * 移动到目标节点前面
     *
     * @param movedLTreeEntity  被移动的树节点
     * @param targetLTreeEntity 目标节点
     * @param tableName         表名
     */
    private void movedBeforeTargetNode(E movedLTreeEntity, E targetLTreeEntity, String tableName) {
        // parameterVerify rules out the root as the moved node and as a BEFORE target, so both
        // parent lookups are for non-root nodes. Index 0 places the moved node in front of the
        // target.
        String movedId = movedLTreeEntity.getId();
        String targetId = targetLTreeEntity.getId();
        // 查找目标树节点的父节点
        E targetParentNode = mapper.getParentByChildId(targetId, tableName);
        // 查找被移动树节点的父节点
        E movedParentNode = mapper.getParentByChildId(movedId, tableName);
        // 目标树节点和被移动树节点是否在同一个父节点中
        if (targetParentNode.getId().equals(movedParentNode.getId())) {
            // 在同一个父节点中
            this.movedAfterOrBeforeFromSameParentNode(movedLTreeEntity, targetLTreeEntity, movedId, targetId, 0, tableName);
        } else {
            // 获取代理该对象，避免因方法被加上 @Transactional 注解而失效的问题
            LTreeServiceImpl proxyObject = applicationContext.getBean(LTreeServiceImpl.class);
            // 不在同一个父节点中
            proxyObject.movedAfterOrBeforeFromDifferentParentNode(movedLTreeEntity, targetLTreeEntity, movedId, targetId, targetParentNode, movedParentNode, 0, tableName);
        }
    }

    /**
     * 移动到目标节点后面
     *
     * @param movedLTreeEntity  被移动的树节点
     * @param targetLTreeEntity 目标节点
     * @param tableName         表名
     */
    private void movedAfterTargetNode(E movedLTreeEntity, E targetLTreeEntity, String tableName) {
        // Same as movedBeforeTargetNode except index 1, which places the moved node behind the
        // target.
        String movedId = movedLTreeEntity.getId();
        String targetId = targetLTreeEntity.getId();
        // 查找目标树节点的父节点
        E targetParentNode = mapper.getParentByChildId(targetId, tableName);
        // 查找被移动树节点的父节点
        E movedParentNode = mapper.getParentByChildId(movedId, tableName);
        // 目标树节点和被移动树节点是否在同一个父节点中
        if (targetParentNode.getId().equals(movedParentNode.getId())) {
            // 在同一个父节点中
            this.movedAfterOrBeforeFromSameParentNode(movedLTreeEntity, targetLTreeEntity, movedId, targetId, 1, tableName);
        } else {
            // 获取代理该对象，避免因方法被加上 @Transactional 注解而失效的问题
            LTreeServiceImpl proxyObject = applicationContext.getBean(LTreeServiceImpl.class);
            // 不在同一个父节点中
            proxyObject.movedAfterOrBeforeFromDifferentParentNode(movedLTreeEntity, targetLTreeEntity, movedId, targetId, targetParentNode, movedParentNode, 1, tableName);
        }
    }

    /**
     * 将被移动的树节点移动到目标树节点前后面，不在同一个父节点内
     *
     * @param movedLTreeEntity  被移动的树节点
     * @param targetLTreeEntity 目标树节点
     * @param movedId           被移动的树节点id
     * @param targetId          目标树节点id
     * @param targetParentNode  目标树节点的父节点
     * @param movedParentNode   被移动树节点的父节点
     * @param index             若为0则该节点在目标节点前面，为1则在目标节点后面
     * @param tableName         表名
     */
    @Transactional
    public void movedAfterOrBeforeFromDifferentParentNode(E movedLTreeEntity, E targetLTreeEntity, String movedId, String targetId, E targetParentNode, E movedParentNode, Integer index, String tableName) {
        // 目标树节点和被移动树节点不在同一个子树节点下
        // 更新被移动树节点和其子节点的path
        List<E> movedChildrenEntities = mapper.getNoSelfAndChildrenById(movedId, tableName);
        // Descendants get the new prefix here. The moved node's own row is written later by
        // updateMovedNodeIndexInSameLayer, together with its new sort.
        for (E movedEntity : movedChildrenEntities) {
            movedEntity.setPath(targetParentNode.getPath() + movedEntity.getPath().substring(movedParentNode.getPath().length()));
            mapper.updateById(movedEntity);
        }
        // 对目标树节点的父目录，更新被移动树节点和其它树节点的排序（更新和它同级的树节点）
        movedLTreeEntity.setPath(targetParentNode.getPath() + movedLTreeEntity.getPath().substring(movedParentNode.getPath().length()));
        // Returns the target's siblings with sort not below the target's, in sort order. The moved
        // node's row still holds its old path in the database, so it is not in this list.
        List<E> brotherNodes = mapper.queryBrotherNodesGTSort(targetId, targetLTreeEntity.getSort(), tableName);
        // 获取代理该对象，避免因方法被加上 @Transactional 注解而失效的问题
        LTreeServiceImpl proxyObject = applicationContext.getBean(LTreeServiceImpl.class);
        proxyObject.updateMovedNodeIndexInSameLayer(movedLTreeEntity, index, targetLTreeEntity.getSort(), brotherNodes);
    }

    /**
     * 将被移动的树节点移动到目标树节点前后面，在同一个父节点内
     *
     * @param movedLTreeEntity  被移动的树节点
     * @param targetLTreeEntity 目标树节点
     * @param movedId           被移动的树节点id
     * @param targetId          目标树节点id
     * @param index             若为0则该节点在目标节点前面，为1则在目标节点后面
     * @param tableName         表名
     */
    private void movedAfterOrBeforeFromSameParentNode(E movedLTreeEntity, E targetLTreeEntity, String movedId, String targetId, Integer index, String tableName) {
        // 目标树节点和被移动树节点在同一个一个父节点
        // 无需更新path，在同一层中直接交换
        // 保存变化树节点的列表
        List<E> brotherNodes;
        // Moved node ahead of target: the list holds the target and the siblings after it. e.g.
        // sorts A1 M2 T3 X4, moving M before T, gives [M, T, X], renumbered from 3 to M3 T4 X5.
        if (targetLTreeEntity.getSort() > movedLTreeEntity.getSort()) {
            // 被移动树节点在目标树节点之前
            // 获取目标树节点及之后的兄弟节点列表
            brotherNodes = mapper.queryBrotherNodesGTSort(movedId, targetLTreeEntity.getSort(), tableName);
        } else {
            // 被移动树节点在目标树节点之后
            Integer minSort = targetLTreeEntity.getSort();
            // Moved node behind target: siblings from the target up to the moved node, excluding
            // it. e.g. T2 A3 M4, moving M before T, gives [M, T, A], renumbered from 2 to M2 T3
            // A4.
            Integer maxSort = movedLTreeEntity.getSort();
            // 获取排序分在两个排序分之间的兄弟节点
            brotherNodes = mapper.queryBrotherNodesNoSelfBetweenSort(movedId, minSort, maxSort, tableName);
        }
        // 获取代理该对象，避免因方法被加上 @Transactional 注解而失效的问题
        LTreeServiceImpl proxyObject = applicationContext.getBean(LTreeServiceImpl.class);
        proxyObject.updateMovedNodeIndexInSameLayer(movedLTreeEntity, index, targetLTreeEntity.getSort(), brotherNodes);
    }

    /**
     * 更新移动过的节点的排序分
     *
     * @param movedLtreeEntity 被移动的节点
     * @param index            若为0则为目标树节点之前，为1则为目标树节点之后
     * @param minSort          最小排序
     * @param brotherNodes     会变化的节点列表
     */
    @Transactional
    public void updateMovedNodeIndexInSameLayer(E movedLtreeEntity, Integer index, Integer minSort, List<E> brotherNodes) {
        // 将被移动的树节点移动到列表中
        // brotherNodes must be mutable with the target at position 0. Index 0 inserts the moved
        // node in front of it, and 1 right after it.
        brotherNodes.add(index, movedLtreeEntity);
        // 依次遍历兄弟节点列表，生成新排序分。
        // 前两个节点无需检查排序分是否连续，直接更新
        // 之后若当前节点的排序分与前一个不连续，说明后面的节点无需变化，结束遍历
        for (int i = 0; i < brotherNodes.size(); i++) {
            // Positions 0 and 1 are always renumbered. After that, a node is shifted only if its
            // old sort equals the new sort just given to the previous node. e.g. minSort 3 and old
            // sorts T3, M, X4, Y7 give 3, 4, 5, then stop at Y, since 3 + 3 - 1 = 5 differs from
            // 7.
            if (!(i < 2 || minSort + i - 1 == brotherNodes.get(i).getSort()))
                break;
            E ltreeEntity = brotherNodes.get(i);
            // 设置被移动树节点的位置的排序分，需要考虑后移的情况
            ltreeEntity.setSort(minSort + i);
            // 更新排序分
            mapper.updateById(ltreeEntity);
        }
    }


    /**
     * 移动树节点其参数校验
     *
     * @param movedId           被移动的树节点Id
     * @param targetId          目标树节点id
     * @param moveType          移动类型
     * @param movedLtreeEntity  被移动的树节点
     * @param targetLtreeEntity 目标树节点
     * @param rootId            根节点id
     */
    private void parameterVerify(String movedId, String targetId, LtreeMoveTypeEnum moveType, E movedLtreeEntity, E targetLtreeEntity, String rootId) {
        // Order matters: the null checks come before the path test at the end, which dereferences
        // both entities. That test is a path prefix followed by a dot, e.g. target r.a.m.c starts
        // with moved r.a.m., so a move into the moved node's own subtree is refused, while r.a.m1
        // is not under r.a.m. rootId must not be null.
        if (rootId.equals(movedId))
            throw new RuntimeException("根节点不允许移动");
        if (movedLtreeEntity == null)
            throw new RuntimeException("被移动的节点不存在");
        if (targetLtreeEntity == null)
            throw new RuntimeException("目标节点不存在");
        // 移动到根节点 只支持内部移动
        if (rootId.equals(targetId) && !moveType.equals(LtreeMoveTypeEnum.INNER))
            throw new RuntimeException("不能移动到根节点的前后");
        // 移动的节点和目标节点不能相同
        if (movedId.equals(targetId))
            throw new RuntimeException("移动的节点和目标节点不能相同");
        // 目标节点不能是移动节点的子节点
        if (targetLtreeEntity.getPath().startsWith(movedLtreeEntity.getPath() + "."))
            throw new RuntimeException("目标节点不能是移动节点的子节点");
    }
}
