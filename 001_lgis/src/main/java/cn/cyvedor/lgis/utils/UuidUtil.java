/*
 * Static helpers that produce UUID strings, either random or derived from a given string,
 * optionally with the hyphens removed or replaced by another string.
 */
package cn.cyvedor.lgis.utils;

import java.util.UUID;

/**
 * UUID快速生成方法
 *
 */
public class UuidUtil {

    private UuidUtil() {
    }

    /**
     * 生成随机uuid
     *
     * @return uuid
     */
    public static String random() {
        return UUID.randomUUID().toString();
    }

    /**
     * 使用指定值生成uuid
     *
     * @param value 指定的值
     * @return uuid
     */
    public static String random(String value) {
        // Name-based UUID from the string's bytes in the platform default charset, so the same
        // input always gives the same result.
        return UUID.nameUUIDFromBytes(value.getBytes()).toString();
    }

    /**
     * 生成无字符串表达式
     *
     * @return uuid
     */
    public static String randomWithoutStrike() {
        return random().replace("-", "");
    }

    public static String randomWithoutStrike(String value) {
        return random(value).replace("-", "");
    }

    public static String replaceStrikeByTargetChar(String replaceStr) {
        // With replaceStr "_", the four hyphens of the random UUID become underscores.
        return random().replace("-", replaceStr);
    }

    public static String replaceStrikeByTargetChar(String replaceStr, String value) {
        return random(value).replace("-", replaceStr);
    }

    public static UUID fromString(String value) {
        return UUID.fromString(value);
    }
}
