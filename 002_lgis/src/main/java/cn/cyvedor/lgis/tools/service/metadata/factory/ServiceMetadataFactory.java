/*
 * Maps a service URL to the metadata implementation registered for its server type, and prepares
 * that implementation for the URL. Implementations add themselves through register during Spring
 * startup. create then decodes the URL, cuts off any query string, reads the server type from the
 * end of the path, calls initializeUrl on the matching instance and returns it. Every URL of the
 * same type gets the same instance back.
 */
package cn.cyvedor.lgis.tools.service.metadata.factory;

import cn.cyvedor.lgis.tools.service.metadata.model.IServiceMetadata;
import cn.cyvedor.lgis.tools.util.UrlCoderUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *      服务元数据工厂类
 * </p>
 *
 **/
public class ServiceMetadataFactory {
    /**
     * Keys are the exact path segment text, such as FeatureServer. A later register call with the
     * same key replaces the earlier instance.
     */
    private static final Map<String, IServiceMetadata> SERVICE_REGISTERS = new HashMap<>();

    private ServiceMetadataFactory() {
    }

    /**
     * 注册指定服务类型的服务元数据实现者
     *
     * @param serviceServerType 服务类型
     * @param serviceMetadata   服务元数据实现者
     */
    public static void register(String serviceServerType, IServiceMetadata serviceMetadata) {
        // A null or blank type is skipped without error, so nothing is registered.
        if (StringUtils.isNotBlank(serviceServerType)) {
            SERVICE_REGISTERS.put(serviceServerType, serviceMetadata);
        }
    }

    /**
     * 创建 服务类型对应的服务元数据模型
     *
     * @param url 服务地址
     * @return 服务类型对应的服务元数据模型
     */
    public static IServiceMetadata create(String url) {
        // 解码
        try {
            url = UrlCoderUtil.decode(url);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("服务地址解码失败，" + e.getMessage());
        }

        // Decoding runs before this cut, so an encoded question mark in the input is also treated
        // as the start of the query.
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        // Takes the server type from the end of the path, allowing one optional numeric layer id.
        // For example, .../Roads/FeatureServer/2 gives FeatureServer. A trailing slash, as in
        // .../MapServer/, does not match.
        String serviceUrlValidationRegRule = ".*(MapServer|FeatureServer|ImageServer|SceneServer)(/\\d+)?$";
        Pattern pattern = Pattern.compile(serviceUrlValidationRegRule);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String serviceServer = matcher.group(1);
            // 获取对应实例
            IServiceMetadata serviceMetadata = SERVICE_REGISTERS.get(serviceServer);
            // 初始化url
            serviceMetadata.initializeUrl(url);
            return serviceMetadata;
        }
        // Returned when the cleaned URL does not end in one of the four server types.
        return null;
    }
}
