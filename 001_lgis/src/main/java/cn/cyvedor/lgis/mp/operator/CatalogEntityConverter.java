package cn.cyvedor.lgis.mp.operator;

import cn.cyvedor.lgis.mp.entity.BaseCatalogNodeEntity;

/**
 * 数据转换（{@link BaseCatalogNodeEntity} 类型转化 -> {@link CatalogNodeVO} 类型）<br>
 * @param <T> {@link BaseCatalogNodeEntity} 类型，继承自该类型的子类
 * @param <V> {@link CatalogNodeVO} 类型，继承自该类型的子类
 */
@FunctionalInterface
public interface CatalogEntityConverter<T extends BaseCatalogNodeEntity, V extends CatalogNodeVO> {

    /**
     * Must not return null, because the collecting map in CatalogUtil.asTree rejects null values.
     */
    V execute (T entity);
}
