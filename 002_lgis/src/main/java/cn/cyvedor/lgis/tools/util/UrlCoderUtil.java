package cn.cyvedor.lgis.tools.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL 编解码工具类
 */
public class UrlCoderUtil {

    private UrlCoderUtil() {
    }

    /**
     * 以 UTF-8 解码 URL
     *
     * @param url 编码后的 URL
     * @return 解码后的 URL
     * @throws UnsupportedEncodingException 编码不支持
     */
    public static String decode(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, "UTF-8");
    }
}
