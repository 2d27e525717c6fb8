/*
 * Builds the metadata of a GeoScene map service from three server responses and writes each result
 * into the inherited serviceMetadata object. The REST query supplies the spatial reference, the
 * extent as WKT and the fields, and the fields need one extra request per listed sub-layer. The
 * item info supplies the name, the description and a fixed type, and the metadata XML supplies the
 * release date and the thumbnail. When a response is null, its query method returns early and
 * leaves its fields of serviceMetadata unchanged. The instance registers itself with
 * ServiceMetadataFactory under the key "MapServer".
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

@Component
public class GeoSceneMapService extends AbstractGeoSceneService
{
    /**
     * Makes this bean selectable through ServiceMetadataFactory by the service type string
     * "MapServer"; the scene service beside it registers as "SceneServer".
     */
    public void afterPropertiesSet()
    {
        ServiceMetadataFactory.register("MapServer", this);
    }

    @Override
    protected void queryMetadataFromRest()
    {
        JSONObject serviceRestQueryResult = restTemplateUtil.getForObject(this.restQueryUrl);
        if (serviceRestQueryResult == null)
        {
            return;
        }

        serviceMetadata.setSpatialReference(getSpatialReferenceWkidFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setExtent(getExtentAsWktFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setFields(getFieldListFromRestQueryResult(serviceRestQueryResult));
    }

    /**
     * Returns the sentinel -1 instead of null when the response has no spatialReference object or
     * that object lacks wkid.
     */
    private int getSpatialReferenceWkidFromRestQueryResult(JSONObject restQueryResult)
    {
        if (restQueryResult.containsKey("spatialReference"))
        {
            JSONObject spatialReference = restQueryResult.getJSONObject("spatialReference");
            if (spatialReference != null && spatialReference.containsKey("wkid"))
            {
                return spatialReference.getInteger("wkid");
            }
        }
        return -1;
    }

    private String getExtentAsWktFromRestQueryResult(JSONObject restQueryResult)
    {
        // Fall back from fullExtent to initialExtent, then extent, then the default extent
        JSONObject extent = getFullExtentFromRestQueryResult(restQueryResult);
        if (extent.isEmpty())
        {
            extent = getInitialExtentFromRestQueryResult(restQueryResult);
            if (extent.isEmpty())
            {
                extent = getExtentFromRestQueryResult(restQueryResult);
                if (extent.isEmpty())
                {
                    extent = JSONObject.from(DEFAULT_EXTENT);
                }
            }
        }
        // Every candidate reaching this point passed isEffectiveExtent, so all four keys exist and
        // are not NaN; only DEFAULT_EXTENT is used without that check.
        Double xmin = extent.getDouble("xmin");
        Double xmax = extent.getDouble("xmax");
        Double ymin = extent.getDouble("ymin");
        Double ymax = extent.getDouble("ymax");

        return convertToWkt(xmin, xmax, ymin, ymax);
    }

    private JSONObject getFullExtentFromRestQueryResult(JSONObject restQueryResult)
    {
        if (restQueryResult.containsKey("fullExtent"))
        {
            JSONObject fullExtent = restQueryResult.getJSONObject("fullExtent");
            if (isEffectiveExtent(fullExtent))
            {
                return fullExtent;
            }
        }
        // An empty object means "not usable" to the fallback chain, which tests isEmpty rather
        // than null; the two sibling getters below follow the same contract.
        return new JSONObject();
    }

    private JSONObject getInitialExtentFromRestQueryResult(JSONObject restQueryResult)
    {
        if (restQueryResult.containsKey("initialExtent"))
        {
            JSONObject initialExtent = restQueryResult.getJSONObject("initialExtent");
            if (isEffectiveExtent(initialExtent))
            {
                return initialExtent;
            }
        }
        return new JSONObject();
    }

    private JSONObject getExtentFromRestQueryResult(JSONObject restQueryResult)
    {
        if (restQueryResult.containsKey("extent"))
        {
            JSONObject extent = restQueryResult.getJSONObject("extent");
            if (isEffectiveExtent(extent))
            {
                return extent;
            }
        }
        return new JSONObject();
    }

    /**
     * An extent counts only when all four corner keys are present and none of their values is NaN;
     * a single missing or NaN corner rejects the whole extent.
     */
    private boolean isEffectiveExtent(JSONObject extent)
    {
        return extent.containsKey("ymin") && extent.containsKey("xmin") && extent.containsKey("ymax") && extent.containsKey("xmax")
                && !extent.getDouble("xmin").isNaN() && !extent.getDouble("xmax").isNaN() && !extent.getDouble("ymin").isNaN() && !extent.getDouble("ymax").isNaN();
    }

    /**
     * Traces the box clockwise from the top-left corner and repeats that corner to close the ring;
     * with xmin 0, xmax 10, ymin 0 and ymax 5 it yields "POLYGON ((0.000000 5.000000, 10.000000
     * 5.000000, 10.000000 0.000000, 0.000000 0.000000, 0.000000 5.000000))", because %f prints six
     * decimals.
     */
    private String convertToWkt(Double xmin, Double xmax, Double ymin, Double ymax)
    {
        return String.format("POLYGON ((%f %f, %f %f, %f %f, %f %f, %f %f))",
                xmin, ymax, xmax, ymax, xmax, ymin, xmin, ymin, xmin, ymax);
    }

    /**
     * Unlike the other REST data, the field lists come from separate requests, one for each entry
     * in layers, built from the service url plus that layer's id.
     */
    private List<ServiceField> getFieldListFromRestQueryResult(JSONObject restQueryResult)
    {
        JSONArray serviceLayers = getMultipleLayersFromRestQueryResult(restQueryResult);
        if (serviceLayers.isEmpty())
        {
            return new ArrayList<>();
        }
        JSONArray fields = new JSONArray();
        serviceLayers.forEach(serviceLayer -> {
            Integer subLayerId = ((JSONObject) serviceLayer).getInteger("id");
            String subLayerJsonUrl = String.format("%s/%s?f=json", url, subLayerId);
            JSONObject subLayerJsonInfo = restTemplateUtil.getForObject(subLayerJsonUrl);
            // Sub-layers that fail to load or carry no fields are skipped, and the rest are
            // appended in layer order; fields with the same name in different layers are not
            // de-duplicated.
            if (subLayerJsonInfo != null && subLayerJsonInfo.containsKey("fields") && subLayerJsonInfo.getJSONArray("fields") != null)
            {
                fields.addAll(subLayerJsonInfo.getJSONArray("fields"));
            }
        });
        return convertFieldsFromJsonArray(fields);
    }

    private JSONArray getMultipleLayersFromRestQueryResult(JSONObject restQueryResult)
    {
        if (restQueryResult.containsKey("layers"))
        {
            JSONArray layers = restQueryResult.getJSONArray("layers");
            if (layers != null)
            {
                return layers;
            }
        }
        return new JSONArray();
    }

    @Override
    protected void queryMetadataFromItemInfo()
    {
        JSONObject serviceIteminfoQueryResult = restTemplateUtil.getForObject(this.itemInfoQueryUrl);
        if (serviceIteminfoQueryResult == null)
        {
            return;
        }

        // Prefers title over name and description over summary; either value can still be null
        // when both of its keys are absent.
        String name = serviceIteminfoQueryResult.getString("title") != null ? serviceIteminfoQueryResult.getString("title") : serviceIteminfoQueryResult.getString("name");
        String description = serviceIteminfoQueryResult.getString("description") != null ? serviceIteminfoQueryResult.getString("description") : serviceIteminfoQueryResult.getString("summary");

        serviceMetadata.setName(name);
        serviceMetadata.setDescription(description);
        serviceMetadata.setType("Map Service");
    }

    @Override
    protected void queryMetadataFromMetadata() throws DocumentException
    {
        Document xmlDocument = restTemplateUtil.getForXml(this.metadataQueryUrl);
        if (xmlDocument == null)
        {
            return;
        }
        String releaseDate = getCreateDateFromMetadataQueryResult(xmlDocument);
        String thumbnailAsBase64 = getThumbnailBinaryFromMetadataQueryResult(xmlDocument);

        serviceMetadata.setReleaseDate(releaseDate);
        serviceMetadata.setThumbnail(thumbnailAsBase64);
    }

    private String getCreateDateFromMetadataQueryResult(Document xmlDocument)
    {
        String createDate;
        // Without an "Esri" element or its "CreaDate" the release date becomes today's date as
        // yyyyMMdd.
        if (xmlDocument.getRootElement().element("Esri") == null || xmlDocument.getRootElement().element("Esri").element("CreaDate") == null)
        {
            createDate = DateUtil.date2str(new Date(), "yyyyMMdd");
        }
        else
        {
            // getData returns the element's text, which is stored as is, with no parsing or
            // reformatting as a date.
            createDate = xmlDocument.getRootElement().element("Esri").element("CreaDate").getData().toString();
        }
        return createDate;
    }

    private String getThumbnailBinaryFromMetadataQueryResult(Document xmlDocument)
    {
        // If any element on the Binary/Thumbnail/Data path is absent, dom4j's element() returns
        // null; the NullPointerException this causes is caught, and the thumbnail becomes null.
        try
        {
            return xmlDocument.getRootElement().element("Binary").element("Thumbnail").element("Data").getData().toString();
        }
        catch (NullPointerException ignoredException)
        {
            return null;
        }
    }
}
