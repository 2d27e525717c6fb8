package cn.cyvedor.lgis.tools.service.metadata.model;

import cn.cyvedor.lgis.tools.service.metadata.ServiceField;
import cn.cyvedor.lgis.tools.service.metadata.ServiceMetadata;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * <p>
 *      服务元数据信息
 * </p>
 *
 **/
public interface IServiceMetadata extends InitializingBean {
    /**
     * 初始化服务地址
     *
     * @param url 服务地址
     */
    void initializeUrl(String url);

    /**
     * 查询服务元数据信息
     *
     * @return 服务元数据
     */
    ServiceMetadata queryMetadata();

    /**
     * 查询服务字段信息
     *
     * @return 服务字段集合
     */
    List<ServiceField> queryFields();
}
