package cn.cyvedor.lgis.mp.ltree.mapper;

import cn.cyvedor.lgis.mp.ltree.pojo.entity.LTreeBaseEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface LTreeBaseMapper<E extends LTreeBaseEntity> extends BaseMapper<E> {

    /**
     * 查当前节点和子节点
     *
     * @param id        节点id
     * @param tableName 表名
     * @return 当前节点和子节点列表
     */
    @Select("select * from ${tableName} where is_deleted = false and (path ~ (select concat(path, '.*') from ${tableName} where id = #{id})::lquery or id = #{id}) order by sort")
    List<E> getSelfAndChildrenById(@Param("id") String id, @Param("tableName") String tableName);


    /**
     * 根据当前节点的path查询下一层的节点
     *
     * @param path      节点path
     * @param tableName 表名
     * @return 下一层的节点
     */
    @Select("select * from ${tableName} where is_deleted = false and path ~ (#{path} || '.*{1}')::lquery;")
    List<E> queryNextLevelNodesByPath(@Param("path") String path, @Param("tableName") String tableName);

    /**
     * 删除节点和其子节点
     *
     * @param id        节点id
     * @param tableName 表名
     */
    @Delete("delete from ${tableName} where path <@ (select path from ${tableName} where id = #{id})")
    void deleteByIdAndChildren(@Param("id") String id, @Param("tableName") String tableName);

    /**
     * 根据子节点id获取父节点
     *
     * @param id        子节点id
     * @param tableName 表名
     * @return 父节点
     */
    @Select("select * from ${tableName}  where path = (select subpath(path,0,nlevel(path)-1) from ${tableName}  where id =#{id} and is_deleted = false);")
    E getParentByChildId(@Param("id") String id, @Param("tableName") String tableName);

    /**
     * 根据节点id查询该节点的子节点(不包括本身)
     *
     * @param id        节点id
     * @param tableName 表名
     * @return 子节点
     */
    @Select("select * from ${tableName} where is_deleted = false and path ~ (select concat(path, '.*') from ${tableName} where id = #{id})::lquery and id != #{id} order by path, sort")
    List<E> getNoSelfAndChildrenById(@Param("id") String id, @Param("tableName") String tableName);

    /**
     * 通过指定节点id查询排序分不小于指定排序分的兄弟节点
     *
     * @param id        节点id
     * @param sort      排序分
     * @param tableName 表名
     * @return 兄弟节点
     */
    @Select("select * from ${tableName} where subpath(path, 0, nlevel(path) - 1) = (select subpath(path, 0, nlevel(path) - 1) from ${tableName} where id = #{id}) and sort >= #{sort} and is_deleted = false order by sort;")
    List<E> queryBrotherNodesGTSort(@Param("id") String id, @Param("sort") Integer sort, @Param("tableName") String tableName);

    /**
     * 通过指定节点id查询两个排序分之间的的兄弟节点(不包括本身)
     *
     * @param id        id
     * @param minSort   最小排序分
     * @param maxSort   最大排序分
     * @param tableName 表名
     * @return 兄弟节点
     */
    @Select("select * from ${tableName} where subpath(path, 0, nlevel(path) - 1) = (select subpath(path, 0, nlevel(path) - 1) from ${tableName} where id = #{id}) and sort between #{minSort} and #{maxSort} and id != #{id} and is_deleted = false order by sort;")
    List<E> queryBrotherNodesNoSelfBetweenSort(@Param("id") String id, @Param("minSort") Integer minSort, @Param("maxSort") Integer maxSort, @Param("tableName") String tableName);

    /**
     * 逻辑删除指定节点及其子节点
     *
     * @param id        节点id
     * @param tableName 表名
     */
    @Update("update ${tableName} set is_deleted = true where is_deleted = false and path ~ (select concat(path, '.*') from ${tableName} where id = #{id})::lquery or id = #{id};")
    void logicDeleteNodeById(@Param("id") String id, @Param("tableName") String tableName);
}
