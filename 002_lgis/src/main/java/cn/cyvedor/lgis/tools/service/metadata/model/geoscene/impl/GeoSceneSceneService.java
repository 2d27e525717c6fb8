/*
 * Builds the metadata of a GeoScene scene service and writes it into the inherited serviceMetadata
 * object. The REST query alone supplies the name, spatial reference, extent and fields. The
 * spatial reference and extent come from the first layer only, while the fields are gathered from
 * every layer's embedded list without further requests. The item info adds the description and the
 * fixed type "Scene Service", and the metadata XML step does nothing, so this class never sets the
 * release date or thumbnail. The instance registers with ServiceMetadataFactory under
 * "SceneServer".
 */
package cn.cyvedor.lgis.tools.service.metadata.model.geoscene.impl;

import cn.cyvedor.lgis.tools.service.metadata.ServiceField;
import cn.cyvedor.lgis.tools.service.metadata.factory.ServiceMetadataFactory;
import cn.cyvedor.lgis.tools.service.metadata.model.geoscene.AbstractGeoSceneService;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GeoSceneSceneService extends AbstractGeoSceneService
{
    public void afterPropertiesSet()
    {
        ServiceMetadataFactory.register("SceneServer", this);
    }

    @Override
    protected void queryMetadataFromRest()
    {
        JSONObject serviceRestQueryResult = restTemplateUtil.getForObject(this.restQueryUrl);
        if (serviceRestQueryResult == null)
        {
            return;
        }

        // Here the name comes from serviceName in the REST response, whereas the map service takes
        // it from the title or name in the item info.
        serviceMetadata.setName(getNameFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setSpatialReference(getSpatialReferenceWkidFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setExtent(getExtentAsWktFromRestQueryResult(serviceRestQueryResult));
        serviceMetadata.setFields(getFieldListFromRestQueryResult(serviceRestQueryResult));
    }

    private String getNameFromRestQueryResult(JSONObject restQueryResult)
    {
        return restQueryResult.getString("serviceName");
    }

    private int getSpatialReferenceWkidFromRestQueryResult(JSONObject restQueryResult)
    {
        // Reads only the first entry of layers; the method returns -1 when there are no layers or
        // that layer has no spatialReference with a wkid.
        JSONArray layers = restQueryResult.getJSONArray("layers");
        if (layers != null && !layers.isEmpty())
        {
            JSONObject firstLayer = (JSONObject) layers.get(0);
            JSONObject spatialReference = firstLayer.getJSONObject("spatialReference");
            if (spatialReference != null && spatialReference.containsKey("wkid"))
            {
                return spatialReference.getInteger("wkid");
            }
        }
        return -1;
    }

    /**
     * Tries only the first layer's fullExtent before DEFAULT_EXTENT; unlike the map service, there
     * is no initialExtent or extent fallback.
     */
    private String getExtentAsWktFromRestQueryResult(JSONObject restQueryResult)
    {
        JSONArray layers = restQueryResult.getJSONArray("layers");
        JSONObject extent = new JSONObject();
        if (layers != null && !layers.isEmpty())
        {
            JSONObject firstLayer = (JSONObject) layers.get(0);
            extent = getFullExtentFromRestQueryResult(firstLayer);
        }
        if (extent.isEmpty())
        {
            extent = JSONObject.from(DEFAULT_EXTENT);
        }

        Double xmin = extent.getDouble("xmin");
        Double xmax = extent.getDouble("xmax");
        Double ymin = extent.getDouble("ymin");
        Double ymax = extent.getDouble("ymax");

        return convertToWkt(xmin, xmax, ymin, ymax);
    }

    /**
     * Receives a layer object rather than the service root, and returns an empty object when
     * fullExtent is missing or fails isEffectiveExtent, which the caller reads as "use the
     * default".
     */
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
        return new JSONObject();
    }

    private boolean isEffectiveExtent(JSONObject extent)
    {
        return extent.containsKey("ymin") && extent.containsKey("xmin") && extent.containsKey("ymax") && extent.containsKey("xmax")
                && !extent.getDouble("xmin").isNaN() && !extent.getDouble("xmax").isNaN() && !extent.getDouble("ymin").isNaN() && !extent.getDouble("ymax").isNaN();
    }

    /**
     * Builds the same ring as the map service, top-left, top-right, bottom-right, bottom-left and
     * top-left again, printing each coordinate with six decimals.
     */
    private String convertToWkt(Double xmin, Double xmax, Double ymin, Double ymax)
    {
        return String.format("POLYGON ((%f %f, %f %f, %f %f, %f %f, %f %f))",
                xmin, ymax, xmax, ymax, xmax, ymin, xmin, ymin, xmin, ymax);
    }

    private List<ServiceField> getFieldListFromRestQueryResult(JSONObject restQueryResult)
    {
        JSONArray serviceLayers = getMultipleLayersFromRestQueryResult(restQueryResult);
        if (serviceLayers.isEmpty())
        {
            return new ArrayList<>();
        }
        JSONArray fields = new JSONArray();
        // Each layer in the REST response already carries its fields, so this loop makes no
        // network calls; layers without a fields array add nothing, and duplicates across layers
        // are kept.
        serviceLayers.forEach(subLayer -> {
            JSONArray subLayerFields = ((JSONObject) subLayer).getJSONArray("fields");
            if (subLayerFields != null)
            {
                fields.addAll(subLayerFields);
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

        // Falls back to summary when description is absent; no name is read here, because the REST
        // query sets it.
        String description = serviceIteminfoQueryResult.getString("description") != null ? serviceIteminfoQueryResult.getString("description") : serviceIteminfoQueryResult.getString("summary");

        serviceMetadata.setDescription(description);
        serviceMetadata.setType("Scene Service");
    }

    @Override
    protected void queryMetadataFromMetadata()
    {
    }
}
