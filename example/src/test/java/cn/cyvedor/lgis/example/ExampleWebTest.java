package cn.cyvedor.lgis.example;

import static cn.cyvedor.lgis.example.GeoSceneStandIn.services;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.cyvedor.lgis.params.validation.MultipartFileExtensionAnno;
import cn.cyvedor.lgis.response.GlobalResponseAdvice;
import cn.cyvedor.lgis.response.ResponseStructure;
import cn.cyvedor.lgis.spring.SpringContextHolder;
import cn.cyvedor.lgis.utils.UuidUtil;
import cn.cyvedor.lgis.vector.converter.wkt2shp.ConverterParam;
import cn.cyvedor.lgis.vector.converter.wkt2shp.WKT2PointConverter;
import cn.cyvedor.lgis.web.RestTemplateUtil;

import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(GeoSceneStandIn.class)
class ExampleWebTest {

    @Resource
    private MockMvc mockMvc;

    @Resource
    private RestTemplate restTemplate;

    @Resource
    private Validator validator;

    @Test
    void wrapsBodiesWithTheMessageOfTheMethod() throws Exception {
        // A successful GET is wrapped with code 100000 and its message, and the UUID is the same
        // one UuidUtil gives for the same value.
        mockMvc.perform(get("/uuid").param("value", "road")).andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.code").value(100000)).andExpect(jsonPath("$.message").value("资源请求成功"))
                .andExpect(jsonPath("$.data").value(UuidUtil.random("road")));

        // A POST answers 201 with code 100001; "root" is the root id the tree service uses.
        String created = mockMvc.perform(post("/tree").contentType(MediaType.APPLICATION_JSON).content("{\"name\": \"web\", \"parentNodeId\": \"root\"}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.code").value(100001)).andExpect(jsonPath("$.message").value("资源创建成功"))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(created).getJSONObject("data").getString("id");
        // The move is sent as request parameters, matching the controller's unannotated DTO
        // binding.
        mockMvc.perform(put("/tree/move").param("movedId", id).param("targetId", "root").param("moveType", "INNER"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.message").value("资源更新成功"));
        mockMvc.perform(delete("/tree/" + id)).andExpect(status().isOk()).andExpect(jsonPath("$.message").value("资源删除成功"));

        byte[] bytes = {1, 2};
        InputStreamResource stream = new InputStreamResource(new ByteArrayInputStream(bytes));
        GlobalResponseAdvice advice = new GlobalResponseAdvice();
        // Byte arrays and streams pass through beforeBodyWrite as the same instance, so binary
        // bodies are never wrapped. The null arguments are enough for these two cases.
        assertThat(advice.beforeBodyWrite(bytes, null, MediaType.APPLICATION_OCTET_STREAM, null, null, null)).isSameAs(bytes);
        assertThat(advice.beforeBodyWrite(stream, null, MediaType.APPLICATION_OCTET_STREAM, null, null, null)).isSameAs(stream);
    }

    @Test
    void answersErrorsWithTheirStatusCodeAndMessage() throws Exception {
        mockMvc.perform(get("/service-metadata").param("url", services() + "/GPServer")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value(100003));
        // An unknown moveType fails binding and gives a 400 with the validation code 100100.
        mockMvc.perform(put("/tree/move").param("moveType", "SIDEWAYS")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(100100));
        // An empty upload makes the controller's temp-file step return null, so its own message
        // comes back with a 400.
        mockMvc.perform(multipart("/shapefile").file(new MockMultipartFile("file", "roads.zip", null, new byte[0])))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("请上传有文件名和后缀的非空文件"));
        // An id that does not exist ends in a 500 with code 100002, and the message is prefixed by
        // the advice.
        mockMvc.perform(get("/tree/missing")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.code").value(100002)).andExpect(jsonPath("$.message").value("未知异常：没有根节点"));

        // The handler is called directly to check that a ValidationException keeps its own
        // message.
        ResponseEntity<ResponseStructure<String>> validation = new GlobalResponseAdvice().handleValidationException(new ValidationException("bad group"));
        assertThat(validation.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(validation.getBody().getCode()).isEqualTo(100100);
        assertThat(validation.getBody().getMessage()).isEqualTo("bad group");
    }

    /**
     * Holds a list field so the extension check is tested on every element of a collection, not
     * just a single file.
     */
    static class Uploads {
        @MultipartFileExtensionAnno({"zip"})
        final List<MultipartFile> files;

        Uploads(MultipartFile... files) {
            this.files = List.of(files);
        }
    }

    @Test
    void refusesUploadsWhoseExtensionIsNotAllowed() throws Exception {
        // A .txt sent to the Excel endpoint is refused before the controller runs.
        mockMvc.perform(multipart("/excel").file(new MockMultipartFile("file", "areas.txt", null, new byte[] {1})))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value(100100)).andExpect(jsonPath("$.message").value("不支持的文件类型"));

        MockMultipartFile zip = new MockMultipartFile("file", "A.ZIP", null, new byte[] {1});
        // "A.ZIP" passes, so the extension match ignores case, and two valid files give no
        // violation.
        assertThat(validator.validate(new Uploads(zip, zip))).isEmpty();
        // One bad file among two gives exactly one violation for the list.
        assertThat(validator.validate(new Uploads(zip, new MockMultipartFile("file", "a.shp", null, new byte[] {1})))).hasSize(1);
    }

    @Test
    void reachesBeansAndRestServicesThroughTheContext() throws Exception {
        // SpringContextHolder must return the bean the test itself was given.
        assertThat(SpringContextHolder.getBean(RestTemplate.class)).isSameAs(restTemplate);
        assertThat(RestTemplateUtil.queryAsJson(URI.create(services() + "/MapServer?f=pjson")).getJSONObject("spatialReference").getInteger("wkid"))
                .isEqualTo(4490);
        assertThat(RestTemplateUtil.queryAsJson(services() + "/MapServer/info/iteminfo?f=json", HttpMethod.GET, HttpEntity.EMPTY).getString("title"))
                .isEqualTo("示例道路");
        assertThat(RestTemplateUtil.queryAsXmlDocument(URI.create(services() + "/MapServer/info/metadata")).getRootElement().element("Esri")
                .elementText("CreaDate")).isEqualTo("20240506");
    }

    @Test
    void parsesUploadedShapefilesAndWorkbooks(@TempDir Path dir) throws Exception {
        // One point 1° east of the origin in Web Mercator is written for the upload.
        new WKT2PointConverter().convert(dir.resolve("roads.shp"), CRS.decode("EPSG:3857"),
                List.of(new ConverterParam("POINT (111319.49079327357 0)", new TreeMap<>(Map.of("name", "bridge")))));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String extension : new String[] {".shp", ".shx", ".dbf", ".prj"}) {
                // Entries sit at the zip root, unlike the data/ folder used in
                // ShapefileReadingTest.
                out.putNextEntry(new ZipEntry("roads" + extension));
                out.write(Files.readAllBytes(dir.resolve("roads" + extension)));
                out.closeEntry();
            }
        }
        // A POST answers 201, and the GeoJSON string sits under data[0].geojson.
        String geojson = JSONObject.parseObject(mockMvc.perform(multipart("/shapefile").file(new MockMultipartFile("file", "roads.zip", null, zip.toByteArray())))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.data[0].fields[0].name").value("name"))
                .andReturn().getResponse().getContentAsString()).getJSONArray("data").getJSONObject(0).getString("geojson");
        JSONObject feature = JSONObject.parseObject(geojson).getJSONArray("features").getJSONObject(0);
        assertThat(feature.getJSONObject("properties").getString("name")).isEqualTo("bridge");
        // 111319.49 m reprojects to exactly 1.0 in the returned coordinates.
        assertThat(feature.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0)).isEqualTo(1.0);

        ByteArrayOutputStream excel = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Row 0 is the header. Row 1 puts 湖北 in column 0 and 武汉 in column 1, and the expected
            // tree nests the second column under the first.
            workbook.createSheet().createRow(0).createCell(0).setCellValue("标题");
            workbook.getSheetAt(0).createRow(1).createCell(0).setCellValue("湖北");
            workbook.getSheetAt(0).getRow(1).createCell(1).setCellValue("武汉");
            workbook.write(excel);
        }
        mockMvc.perform(multipart("/excel").file(new MockMultipartFile("file", "areas.xlsx", null, excel.toByteArray())))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.data[0].value").value("湖北"))
                .andExpect(jsonPath("$.data[0].children[0].value").value("武汉"));
    }
}
