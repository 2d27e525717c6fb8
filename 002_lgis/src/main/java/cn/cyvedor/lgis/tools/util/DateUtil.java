package cn.cyvedor.lgis.tools.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 可识别为日期的文本格式，整段文本须完全符合其中之一
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private DateUtil() {
    }

    /**
     * 日期按指定格式转为字符串
     *
     * @param date    日期
     * @param pattern 格式，例如 yyyyMMdd
     * @return 字符串
     */
    public static String date2str(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 将形如日期的文本转为日期
     *
     * @param text 文本
     * @return 日期，文本不是日期时为 null
     */
    public static Date parse(String text) {
        try {
            return DateUtils.parseDateStrictly(text, DATE_PATTERNS);
        } catch (ParseException exception) {
            return null;
        }
    }
}
