/*
 * Static helpers that fetch a URL through the container's RestTemplate, read the body as a string
 * and parse it as JSON with fastjson2 or as XML with dom4j. The RestTemplate is looked up once,
 * when the class is first initialized, so SpringContextHolder must already hold the context and a
 * RestTemplate bean must exist.
 */
package cn.cyvedor.lgis.web;

import cn.cyvedor.lgis.spring.SpringContextHolder;

import com.alibaba.fastjson2.JSONObject;

import java.io.StringReader;
import java.net.URI;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.xml.sax.SAXException;

/**
 * Rest请求的工具类，简化代码。
 *
 * <p>如果需要扩展,需要确保项目包含spring-web（或spring-boot-web）
 */
public class RestTemplateUtil {

    private final static RestTemplate REST_TEMPLATE = SpringContextHolder.getBean(RestTemplate.class);

    private RestTemplateUtil() {
    }

    /**
     * 通过GET请求，序列化为json格式的数据。
     *
     * @param uri 请求地址
     * @return json数据。{@link JSONObject}
     */
    public static JSONObject queryAsJson(URI uri) throws ResourceAccessException {
        // Only the body is kept and the status and headers are dropped; an I/O failure surfaces as
        // ResourceAccessException.
        String serviceInfoResponseBody = REST_TEMPLATE.getForEntity(uri, String.class).getBody();
        return JSONObject.parseObject(serviceInfoResponseBody);
    }


    /**
     * 通过向指定URL发送HTTP请求来执行交换，并获取返回结果。
     *
     * @param url        请求URL
     * @param httpMethod HTTP请求方法
     * @param httpEntity HTTP实体
     * @return 返回响应体
     */
    public static JSONObject queryAsJson(String url, HttpMethod httpMethod, HttpEntity<?> httpEntity) {
        // The entity supplies request headers and body, and every HTTP method goes through the
        // same string-then-JSON path.
        String response = REST_TEMPLATE.exchange(url, httpMethod, httpEntity,String.class).getBody();
        return JSONObject.parseObject(response);
    }


    /**
     * 请求数据并返回为Document对象。
     *
     * @param uri 请求地址
     * @return {@link Document}
     */
    @ConditionalOnClass(DocumentHelper.class)
    public static Document queryAsXmlDocument(URI uri) throws DocumentException {
        String responseBody = REST_TEMPLATE.getForEntity(uri, String.class).getBody();
        // A response with no body yields null instead of a parse attempt.
        if (responseBody != null) {
            SAXReader reader = new SAXReader();
            // 禁用外部实体解析
            try {
                // External entities and external DTDs are switched off, so the parser does not
                // fetch resources that the document refers to.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                // Wraps the SAX error so that DocumentException stays the method's only checked
                // exception.
                throw new DocumentException(e.getMessage(), e);
            }
            return reader.read(new StringReader(responseBody));
        }
        return null;
    }

}
