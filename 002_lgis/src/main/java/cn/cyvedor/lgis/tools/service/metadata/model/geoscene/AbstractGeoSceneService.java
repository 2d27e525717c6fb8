/*
 * A base for services whose metadata comes from three endpoints derived from one URL: the JSON
 * REST description, info/iteminfo JSON and info/metadata XML. initializeUrl builds the three
 * request URLs and a fresh ServiceMetadata. queryMetadata then runs the three abstract steps in
 * order, each writing its own values into that shared object, while queryFields runs only the REST
 * step. Subclasses do the requests and parsing through the Spring-injected restTemplateUtil.
 */
package cn.cyvedor.lgis.tools.service.metadata.model.geoscene;

import cn.cyvedor.lgis.tools.service.metadata.ServiceField;
import cn.cyvedor.lgis.tools.service.metadata.ServiceMetadata;
import cn.cyvedor.lgis.tools.service.metadata.model.IServiceMetadata;
import cn.cyvedor.lgis.tools.util.resttemplate.RestTemplateUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.dom4j.DocumentException;
import org.springframework.util.StringUtils;

/**
 * <p>
 *      地理场景服务抽象类
 * </p>
 *
 **/
public abstract class AbstractGeoSceneService implements IServiceMetadata {
    /**
     * A whole-world rectangle in degrees. Subclasses copy it when neither fullExtent nor
     * initialExtent in the REST response is usable.
     */
    protected static JSONObject DEFAULT_EXTENT = new JSONObject();

    static {
        DEFAULT_EXTENT.put("xmin", -180);
        DEFAULT_EXTENT.put("ymin", -90);
        DEFAULT_EXTENT.put("xmax", 180);
        DEFAULT_EXTENT.put("ymax", 90);
    }

    @Resource
    protected RestTemplateUtil restTemplateUtil;
    /**
     * Set only by initializeUrl. The query methods read these fields and serviceMetadata, so
     * initializeUrl has to run before queryMetadata or queryFields.
     */
    protected String url;
    protected String restQueryUrl;
    protected String itemInfoQueryUrl;
    protected String metadataQueryUrl;

    /**
     * Replaced only when initializeUrl receives a different URL. A repeat call with the same URL
     * keeps values filled by earlier queries until later steps overwrite them.
     */
    protected ServiceMetadata serviceMetadata;

    /**
     * 从服务的Rest接口（JSON格式）查询元数据
     */
    protected abstract void queryMetadataFromRest();

    /**
     * 请求地址形参：url统一，后接 info/iteminfo?f=json
     */
    protected abstract void queryMetadataFromItemInfo();

    /**
     * 请求地址形参：url统一，后接 info/metadata，返回XML格式数据
     *
     * @throws DocumentException 转换文档时产生的异常
     */
    protected abstract void queryMetadataFromMetadata() throws DocumentException;

    @Override
    public void initializeUrl(String url) {
        // 同一地址无需重复初始化
        if (StringUtils.hasLength(this.url) && this.url.equals(url)) {
            // Returning here keeps the derived URLs and the existing ServiceMetadata object.
            return;
        }

        this.url = url;
        this.restQueryUrl = combineServiceRestQueryUrl(url);
        this.itemInfoQueryUrl = combineServiceItemInfoQueryUrl(url);
        this.metadataQueryUrl = combineMetadataQueryUrl(url);
        this.serviceMetadata = new ServiceMetadata();
        this.serviceMetadata.setUrl(this.url);
    }

    /**
     * 拼接rest查询地址
     *
     * @param url 服务地址
     * @return restQuery地址
     */
    private String combineServiceRestQueryUrl(String url) {
        // A URL without a query gets ?f=pjson, for example .../MapServer becomes
        // .../MapServer?f=pjson. A URL with a query gets &f=json appended instead. URLs that come
        // through the factory are already stripped of their query.
        if (url.contains("?")) {
            return String.format("%s&f=json", url);
        }
        return String.format("%s?f=pjson", url);
    }

    /**
     * 拼接iteminfo查询地址
     *
     * @param url 服务地址
     * @return iteminfo查询地址
     */
    private String combineServiceItemInfoQueryUrl(String url) {
        // Keeps any trailing layer id. For example, .../FeatureServer/3 becomes
        // .../FeatureServer/3/info/iteminfo?f=json.
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return String.format("%s/info/iteminfo?f=json", url);
    }

    /**
     * 拼接metadata查询地址
     *
     * @param url 服务地址
     * @return metadata查询地址
     */
    private String combineMetadataQueryUrl(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        // Removes a trailing numeric layer segment, so metadata is read at service level. For
        // example, .../FeatureServer/3 becomes .../FeatureServer/info/metadata.
        String subLayerRegRule = ".*(/\\d+)$";
        Pattern pattern = Pattern.compile(subLayerRegRule);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            url = url.substring(0, url.lastIndexOf(matcher.group(1)));
        }

        return String.format("%s/info/metadata", url);
    }

    @Override
    public ServiceMetadata queryMetadata() {
        // The steps run in order: REST, then item info, then XML metadata. Any exception,
        // including DocumentException from the XML step, stops the remaining steps and is rethrown
        // wrapped in a RuntimeException.
        try {
            // 查询Rest信息
            queryMetadataFromRest();
            // 查询itemInfo信息
            queryMetadataFromItemInfo();
            // 查询Metadata信息
            queryMetadataFromMetadata();
            return this.serviceMetadata;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ServiceField> queryFields() {
        // Besides the fields, this also refreshes the extent and spatial reference held in
        // serviceMetadata. It returns the previously held fields if the REST request yields null.
        queryMetadataFromRest();
        return serviceMetadata.getFields();
    }

    /**
     * 将JsonArray形式的字段集合转换为本抽象类字段的集合
     *
     * @param fields JsonArray形式的字段集合
     * @return 本抽象类字段的集合
     */
    protected List<ServiceField> convertFieldsFromJsonArray(JSONArray fields) {
        // Each array element is cast to JSONObject, so an element of any other type causes a
        // ClassCastException. Null entries map to empty ServiceField objects.
        return fields.stream()
                .map(field -> buildFieldInfoDtoFromQueryResult((JSONObject) field))
                .collect(Collectors.toList());
    }

    private ServiceField buildFieldInfoDtoFromQueryResult(JSONObject fieldJsonObject) {
        ServiceField serviceField = new ServiceField();
        // A null or empty entry still produces a ServiceField, with every property left unset.
        if (fieldJsonObject == null || fieldJsonObject.isEmpty()) {
            return serviceField;
        }
        serviceField.setName(fieldJsonObject.getString("name"));
        serviceField.setAlias(fieldJsonObject.getString("alias"));
        serviceField.setType(fieldJsonObject.getString("type"));
        serviceField.setLength(fieldJsonObject.getInteger("length"));
        return serviceField;
    }
}
