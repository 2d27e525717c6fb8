/*
 * Fetches a full URL over HTTP GET with the injected RestTemplate and parses the response body
 * either as a fastjson2 JSONObject or as a dom4j Document. Both methods build the URI the same
 * way. The XML path reads through a SAXReader that is set not to load external entities or DTDs.
 */
package cn.cyvedor.lgis.tools.util.resttemplate;

import com.alibaba.fastjson2.JSONObject;

import java.io.StringReader;
import java.net.URI;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.xml.sax.SAXException;

@Component
public class RestTemplateUtil {
    /**
     * Injected through the constructor and shared by both fetch methods.
     */
    private final RestTemplate restTemplate;


    public RestTemplateUtil(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * 完整url 路径
     * 返回JSON格式
     *
     * @param url 统一资源标识符（ uniform resource identifier）
     * @return JSONObject
     */
    public JSONObject getForObject(String url) {
        UriComponents uriComponents = UriComponentsBuilder.fromUriString(url).build().expand("dodo").encode();
        URI uri = uriComponents.toUri();
        // A URI object, unlike a String URL, is sent as built, so the encoding done above is not
        // applied a second time.
        ResponseEntity<String> responseEntity = restTemplate.getForEntity(uri, String.class);
        String body = responseEntity.getBody();
        return JSONObject.parseObject(body);
    }

    /**
     * 完整url 路径
     * 返回 XML 格式
     *
     * @param url 统一资源标识符（ uniform resource identifier）
     * @return Document 类型
     * @throws DocumentException e
     */
    public Document getForXml(String url) throws DocumentException {
        UriComponents uriComponents = UriComponentsBuilder.fromUriString(url).build().expand("dodo").encode();
        URI uri = uriComponents.toUri();
        Document document = null;
        ResponseEntity<String> responseEntity = restTemplate.getForEntity(uri, String.class);
        String body = responseEntity.getBody();
        // A response with no body returns null rather than being handed to the parser.
        if (body != null) {
            document = createXmlReader().read(new StringReader(body));
        }
        return document;
    }

    /**
     * A new reader is made on each call, so its feature settings are never shared between calls.
     * External general and parameter entities and external DTDs are not loaded, so parsing uses
     * only the response text.
     */
    private static SAXReader createXmlReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException exception) {
            throw new DocumentException(exception.getMessage(), exception);
        }
        return reader;
    }
}
