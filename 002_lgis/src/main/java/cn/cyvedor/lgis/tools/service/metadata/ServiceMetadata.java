/*
 * A mutable holder for one service's descriptive metadata, filled step by step by the service
 * metadata classes and then returned to callers. It has plain getters and setters and no logic of
 * its own. Each value stays null until something sets it.
 */
package cn.cyvedor.lgis.tools.service.metadata;

import java.util.List;

/**
 * <p>
 *      服务元数据信息
 * </p>
 *
 **/
public class ServiceMetadata {
    private String name;
    private String url;
    /**
     * Holds Well-Known Text for a bounding rectangle, such as POLYGON ((-180.000000 90.000000,
     * 180.000000 90.000000, ...)), not a raw JSON extent.
     */
    private String extent;
    /**
     * Holds a yyyyMMdd string, either read from the metadata XML or taken from the current date
     * when the XML lacks it.
     */
    private String releaseDate;
    /**
     * Holds the text content of the Binary/Thumbnail/Data XML element as received, or null when
     * any element on that path is missing.
     */
    private String thumbnail;
    private String description;
    /**
     * Holds the fields of every sub-layer concatenated in layer order. The list is empty when the
     * service lists no layers.
     */
    private List<ServiceField> fields;
    private String type;
    /**
     * Holds a wkid number, or -1 when the REST response has no usable spatialReference.wkid.
     */
    private Integer spatialReference;
    private Boolean isTiled;
    private ServiceDataType dataType;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getExtent() {
        return extent;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public List<ServiceField> getFields() {
        return fields;
    }

    public String getType() {
        return type;
    }

    public Integer getSpatialReference() {
        return spatialReference;
    }

    public Boolean getIsTiled() {
        return isTiled;
    }

    public ServiceDataType getDataType() {
        return dataType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExtent(String extent) {
        this.extent = extent;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFields(List<ServiceField> fields) {
        this.fields = fields;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSpatialReference(Integer spatialReference) {
        this.spatialReference = spatialReference;
    }

    public void setDataType(ServiceDataType dataType) {
        this.dataType = dataType;
    }

    public void setTiled(Boolean tiled) {
        isTiled = tiled;
    }
}
