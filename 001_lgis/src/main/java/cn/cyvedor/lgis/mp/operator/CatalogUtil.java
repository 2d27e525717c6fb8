package cn.cyvedor.lgis.mp.operator;

import cn.cyvedor.lgis.mp.entity.BaseCatalogNodeEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogUtil {

    private static final Logger log = LoggerFactory.getLogger(CatalogUtil.class);

    private CatalogUtil() {}


    /**
     * {@link BaseCatalogNodeEntity} 类型集合转化为 {@link CatalogNodeVO} 类型的树形结构
     * @param entityList 转换前的 List 集合
     * @param converter 转换方法
     * @return 转换后的树形结构根节点
     * @param <T> {@link BaseCatalogNodeEntity} 类型，继承自该类型的子类
     * @param <V> {@link CatalogNodeVO} 类型，继承自该类型的子类
     */
    public static <T extends BaseCatalogNodeEntity, V extends CatalogNodeVO> V asTree(List<T> entityList, CatalogEntityConverter<T, V> converter) {

        return asTree(entityList, converter, false);
    }

    /**
     * {@link BaseCatalogNodeEntity} 类型集合转化为 {@link CatalogNodeVO} 类型的树形结构
     * @param entityList 转换前的 List 集合
     * @param converter 转换方法
     * @param firstIsRoot 是否将第一个元素作为根节点
     * @return 转换后的树形结构根节点
     * @param <T> {@link BaseCatalogNodeEntity} 类型，继承自该类型的子类
     * @param <V> {@link CatalogNodeVO} 类型，继承自该类型的子类
     */
    public static <T extends BaseCatalogNodeEntity, V extends CatalogNodeVO> V asTree(List<T> entityList, CatalogEntityConverter<T, V> converter, boolean firstIsRoot) {

        // Keyed by path. When a path repeats, the first entity's VO is kept, and LinkedHashMap
        // keeps the list order.
        Map<String, V> voMap = entityList.stream().collect(Collectors.toMap(BaseCatalogNodeEntity::getPath, converter::execute, (a, b) -> a, LinkedHashMap::new));

        return flatVoMap(entityList, voMap, firstIsRoot);
    }

    private static <T extends BaseCatalogNodeEntity, V extends CatalogNodeVO> V flatVoMap(List<T> entityList, Map<String, V> voMap, boolean firstIsRoot) {

        V vo = null;

        if (firstIsRoot) {

            // Needs a non-empty list. The first entry becomes root even if its level is not
            // "root".
            vo = voMap.get(entityList.get(0).getPath());
        }

        for (BaseCatalogNodeEntity entity : entityList) {

            String path = entity.getPath();

            if ("root".equals(entity.getLevel()) && !firstIsRoot) {

                vo = voMap.get(path);
                continue;
            }

            // With firstIsRoot the first entry is the root, so it is not hung under a parent.
            if (firstIsRoot && entity == entityList.get(0)) {
                continue;
            }

            // Every non-root path needs a dot, e.g. "a.b.c" gives parent "a.b". A path without a
            // dot makes substring throw.
            String parentNodePath = path.substring(0, path.lastIndexOf("."));

            V parentNodeVo = voMap.get(parentNodePath);

            // Nodes whose parent path is not in the list are left out of the tree.
            if (parentNodeVo != null) {

                parentNodeVo.getChildren().add(voMap.get(path));
            }
        }

        return vo;
    }

    /**
     * 返回 path 的倒数第二节点的值，如果不存在则返回 null
     * @param path 节点路径
     * @return 倒数第二个节点的值
     */
    public static String getParentNodePath(String path) {

        // Returns the second-to-last segment, not the full parent path: "a.b.c" gives "b", and "a"
        // gives null.
        String[] pathItems = path.split("\\.");

        if (pathItems.length >= 2) {

            return pathItems[pathItems.length - 2];
        }

        return null;
    }
}
