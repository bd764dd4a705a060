package com.zw.common.utils;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /** The text cut to its last len characters or padded with '0' in front to len. */
    public static String getStringByLen(String text, int len) {
        String value = StringUtils.defaultString(text);
        // For example, "12345" with len 3 gives "345", "7" gives "007", and null gives "000".
        return value.length() > len ? value.substring(value.length() - len) : StringUtils.leftPad(value, len, '0');
    }
}
