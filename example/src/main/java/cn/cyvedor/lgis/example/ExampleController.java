/*
 * Exposes example endpoints for uploaded shapefiles, uploaded workbooks, service metadata and
 * UUIDs. Upload extensions are checked by MultipartFileExtensionAnno before the methods run.
 * Unsupported or empty input is turned into exceptions, which the response advice maps to status
 * codes.
 */
package cn.cyvedor.lgis.example;

import cn.cyvedor.lgis.file.FileUtil;
import cn.cyvedor.lgis.file.excel.ExcelOperator;
import cn.cyvedor.lgis.file.excel.ExcelTreeItem;
import cn.cyvedor.lgis.params.validation.MultipartFileExtensionAnno;
import cn.cyvedor.lgis.response.exception.common.BaseException;
import cn.cyvedor.lgis.response.exception.common.ParamValidationException;
import cn.cyvedor.lgis.response.status.code.BaseStatusEnum;
import cn.cyvedor.lgis.tools.service.metadata.ServiceMetadata;
import cn.cyvedor.lgis.tools.service.metadata.factory.ServiceMetadataFactory;
import cn.cyvedor.lgis.tools.service.metadata.model.IServiceMetadata;
import cn.cyvedor.lgis.util.crs.GeographicCRS;
import cn.cyvedor.lgis.utils.UuidUtil;
import cn.cyvedor.lgis.vector.Shapefile;
import cn.cyvedor.lgis.vector.params.GeojsonResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 示例接口：上传文件、服务元数据和 UUID
 */
@Validated
@RestController
public class ExampleController {

    /**
     * 上传 .shp 或 .zip，解析为 WGS84 下的 GeoJSON（.zip 可包含多个 .shp）
     */
    @PostMapping("/shapefile")
    public List<GeojsonResponse> parseShapefile(@RequestParam("file") @MultipartFileExtensionAnno({"shp", "zip"}) MultipartFile file) throws IOException {
        // This returns null for an upload the web test shows as refused: an empty file, or one
        // without a name and extension.
        Path path = FileUtil.saveMultipartFileToTemp(file);
        if (path == null) {
            throw new ParamValidationException("请上传有文件名和后缀的非空文件");
        }
        try {
            // The true flag lets a zip carry several shapefiles, each giving its own
            // GeojsonResponse.
            return new Shapefile(true).parseAsGeojson(path, GeographicCRS.WGS84);
        } finally {
            // The temporary copy is deleted even when parsing throws.
            FileUtil.delete(path);
        }
    }

    /**
     * 上传 Excel，第一个工作表读取为树，首行为标题
     */
    @PostMapping("/excel")
    public List<ExcelTreeItem> readExcel(@RequestParam("file") @MultipartFileExtensionAnno({"xlsx", "xls"}) MultipartFile file) throws IOException {
        // Reads sheet index 0; true makes the first row the header, as the method's own comment
        // says.
        return ExcelOperator.readAsTree(file, 0, true);
    }

    /**
     * 查询 GeoScene/ArcGIS 服务的元数据
     */
    @GetMapping("/service-metadata")
    public ServiceMetadata queryServiceMetadata(@RequestParam("url") String url) {
        // The factory returns null for URLs it cannot handle; the web test shows a GPServer URL
        // becoming a 404 with code 100003.
        IServiceMetadata serviceMetadata = ServiceMetadataFactory.create(url);
        if (serviceMetadata == null) {
            throw new BaseException(BaseStatusEnum.ERR_RESOURCE_NOT_FOUND, "不支持的服务地址：" + url);
        }
        return serviceMetadata.queryMetadata();
    }

    /**
     * 由指定值生成 UUID
     */
    @GetMapping("/uuid")
    public String uuid(@RequestParam("value") String value) {
        // The same value gives the same result; the web test compares two calls with "road".
        return UuidUtil.random(value);
    }
}
