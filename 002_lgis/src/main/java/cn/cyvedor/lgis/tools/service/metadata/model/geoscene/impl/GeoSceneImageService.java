/*
 * Fills the shared ServiceMetadata for ImageServer URLs and registers itself with the factory once
 * Spring finishes initializing the bean. Its parsing matches the feature variant step for step,
 * except that it labels the type as Image Service. The REST step sets the wkid, the WKT extent and
 * the per-layer fields. The item info step sets the name and description. The XML step sets the
 * release date and thumbnail. A null response makes its step return without changing anything.
 * Spring keeps one instance by default, so its URL and metadata state reflect the latest
 * initializeUrl call.
 */
package cn.cyvedor.lgis.tools.service.metadata.model.geoscene.impl;

import cn.cyvedor.lgis.tools.service.metadata.ServiceField;
import cn.cyvedor.lgis.tools.service.metadata.factory.ServiceMetadataFactory;
import cn.cyvedor.lgis.tools.service.metadata.model.geoscene.AbstractGeoSceneService;
import cn.cyvedor.lgis.tools.util.DateUtil;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.springframework.stereotype.Component;

/**
 * <p>
 *      地理场景服务影像图层
 * </p>
 *
 **/
@Component
public class GeoSceneImageService extends AbstractGeoSceneService {

    @Override
    public void afterPropertiesSet() {
        // Registration happens after injection, so the instance the factory returns already has
        // restTemplateUtil.
        ServiceMetadataFactory.register("ImageServer", this);
    }

    @Override
    protected void queryMetadataFromRest() {
        // When this is null, earlier spatial reference, extent and field values stay in place.
        JSONObject serviceRestQueryResult = restTemplateUtil.getForObject(this.restQueryUrl);

        if (serviceRestQueryResult == null) {
            return;
        }

        serviceMetadata.setSpatialReference(this.getSpatialReferenceWkidFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setExtent(this.getExtentAsWktFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setFields(this.getFieldListFromRestQueryResult(serviceRestQueryResult));
    }

    /**
     * Gives -1 if spatialReference or its wkid entry is missing, including when only a WKT form is
     * supplied.
     */
    private int getSpatialReferenceWkidFromRestQueryResult(JSONObject restQueryResult) {
        if (restQueryResult.containsKey("spatialReference")) {
            JSONObject spatialReference = restQueryResult.getJSONObject("spatialReference");
            if (spatialReference != null && spatialReference.containsKey("wkid")) {
                // 当然还有部分wkt方式比较麻烦，暂且不支持
                return spatialReference.getInteger("wkid");
            }
        }
        return -1;
    }

    /**
     * Falls back in order: fullExtent, then initialExtent, then the world rectangle. Example: with
     * no fullExtent key and an initialExtent of (-10,-5,10,5), the initial extent is used.
     */
    private String getExtentAsWktFromRestQueryResult(JSONObject restQueryResult) {
        JSONObject extent = this.getFullExtentFromRestQueryResult(restQueryResult);
        if (extent.isEmpty()) {
            extent = this.getInitialExtentFromRestQueryResult(restQueryResult);
            if (extent.isEmpty()) {
                // Copying protects the static default from changes made through this local object.
                extent = JSONObject.from(DEFAULT_EXTENT);
            }
        }

        Double xmin = extent.getDouble("xmin");
        Double xmax = extent.getDouble("xmax");
        Double ymin = extent.getDouble("ymin");
        Double ymax = extent.getDouble("ymax");
        return this.convertToWkt(xmin, xmax, ymin, ymax);
    }

    private JSONObject getFullExtentFromRestQueryResult(JSONObject restQueryResult) {
        if (restQueryResult.containsKey("fullExtent")) {
            // 当然还有wkt方式比较麻烦，暂且不支持
            JSONObject fullExtent = restQueryResult.getJSONObject("fullExtent");
            if (this.isEffectiveExtent(fullExtent)) {
                return fullExtent;
            }
        }
        return new JSONObject();
    }

    private JSONObject getInitialExtentFromRestQueryResult(JSONObject restQueryResult) {
        if (restQueryResult.containsKey("initialExtent")) {
            JSONObject initialExtent = restQueryResult.getJSONObject("initialExtent");
            if (this.isEffectiveExtent(initialExtent)) {
                return initialExtent;
            }
        }
        return new JSONObject();
    }

    /**
     * Requires all four bounds as keys and rejects any NaN value. Missing or NaN bounds push the
     * lookup to the next fallback.
     */
    private boolean isEffectiveExtent(JSONObject extent) {
        return extent.containsKey("ymin") && extent.containsKey("xmin") &&
                extent.containsKey("ymax") && extent.containsKey("xmax") &&
                !extent.getDouble("xmin").isNaN() && !extent.getDouble("xmax").isNaN() && !extent.getDouble("ymin").isNaN() &&
                !extent.getDouble("ymax").isNaN();
    }

    /**
     * Emits the four corners starting and ending at top-left, so the ring is closed. For example,
     * (-180,180,-90,90) gives POLYGON ((-180.000000 90.000000, 180.000000 90.000000, 180.000000
     * -90.000000, -180.000000 -90.000000, -180.000000 90.000000)).
     */
    private String convertToWkt(Double xmin, Double xmax, Double ymin, Double ymax) {
        return String.format("POLYGON ((%f %f, %f %f, %f %f, %f %f, %f %f))",
                xmin, ymax,
                xmax, ymax,
                xmax, ymin,
                xmin, ymin,
                xmin, ymax);
    }

    /**
     * Returns an empty list, without sub-layer requests, when the layers array is missing, null or
     * empty.
     */
    private List<ServiceField> getFieldListFromRestQueryResult(JSONObject restQueryResult) {
        // 需要先获取子图层，根据子图层获取不同的字段列表信息。
        JSONArray serviceLayers = getMultipleLayersFromRestQueryResult(restQueryResult);
        if (serviceLayers.isEmpty()) {
            // 无子图层
            return new ArrayList<>();
        }

        // 字段列表
        JSONArray fields = new JSONArray();

        serviceLayers.forEach(serviceLayer -> {
            Integer subLayerId = ((JSONObject) serviceLayer).getInteger("id");

            // 只能解析json
            String subLayerJsonUrl = String.format("%s/%s?f=json", this.url, subLayerId);
            JSONObject subLayerJsonInfo = restTemplateUtil.getForObject(subLayerJsonUrl);
            if (subLayerJsonInfo == null) {
                // A null sub-layer response only skips that layer.
                return;
            }
            if (subLayerJsonInfo.containsKey("fields") && subLayerJsonInfo.getJSONArray("fields") != null) {
                // Appends in layer order without removing repeated fields.
                fields.addAll(subLayerJsonInfo.getJSONArray("fields"));
            }
        });

        return this.convertFieldsFromJsonArray(fields);
    }

    private JSONArray getMultipleLayersFromRestQueryResult(JSONObject restQueryResult) {
        if (restQueryResult.containsKey("layers")) {
            JSONArray layers = restQueryResult.getJSONArray("layers");
            if (layers != null) {
                return layers;
            }
        }
        return new JSONArray();
    }


    @Override
    protected void queryMetadataFromItemInfo() {
        JSONObject serviceIteminfoQueryResult = restTemplateUtil.getForObject(this.itemInfoQueryUrl);
        if (serviceIteminfoQueryResult == null) {
            return;
        }

        // 优先使用title和description，缺失时退回name和summary
        String name = serviceIteminfoQueryResult.getString("title") != null ? serviceIteminfoQueryResult.getString("title") : serviceIteminfoQueryResult.getString("name");
        // Uses description when present, otherwise summary. The name above likewise prefers title
        // over name.
        String description = serviceIteminfoQueryResult.getString("description") != null ? serviceIteminfoQueryResult.getString("description") : serviceIteminfoQueryResult.getString("summary");

        serviceMetadata.setName(name);
        serviceMetadata.setDescription(description);
        // The label is always Image Service, whatever the item info contains.
        serviceMetadata.setType("Image Service");
    }

    @Override
    protected void queryMetadataFromMetadata() throws DocumentException {
        // A null XML document leaves the earlier release date and thumbnail in place.
        Document xmlDocument = restTemplateUtil.getForXml(this.metadataQueryUrl);
        if (xmlDocument == null) {
            return;
        }
        // 首先获取创建时间
        // 使用CreaDate，格式为：yyyyMMdd 的形式
        String releaseDate = this.getCreateDateFromMetadataQueryResult(xmlDocument);
        // 获取缩略图
        String thumbnailAsBase64 = this.getThumbnailBinaryFromMetadataQueryResult(xmlDocument);

        serviceMetadata.setReleaseDate(releaseDate);
        serviceMetadata.setThumbnail(thumbnailAsBase64);
    }

    private String getCreateDateFromMetadataQueryResult(Document xmlDocument) {
        String createDate;
        // Uses today's date as yyyyMMdd if either the parent element or CreaDate is absent.
        if (xmlDocument.getRootElement().element("Esri") == null || xmlDocument.getRootElement().element("Esri").element("CreaDate") == null) {
            // 没有 Esri 或 CreaDate 节点时使用当前日期
            createDate = DateUtil.date2str(new Date(), "yyyyMMdd");
        } else {
            // Returns the element content as it appears, with no check that it is in yyyyMMdd
            // form.
            createDate = xmlDocument.getRootElement().element("Esri").element("CreaDate").getData().toString();
        }
        return createDate;
    }

    private String getThumbnailBinaryFromMetadataQueryResult(Document xmlDocument) {
        try {
            // A missing Binary, Thumbnail or Data element throws a NullPointerException along the
            // chain, which this method turns into null.
            return xmlDocument.getRootElement().element("Binary").element("Thumbnail").element("Data").getData().toString();
        } catch (NullPointerException ignoredException) {
            return null;
        }
    }
}
