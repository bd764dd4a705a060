package com.zw.common.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    /** A JSON text, or an object given in any JSON-compatible form, as an instance of clazz. */
    public static Object stringToOjbect(Object value, Class<?> clazz) {
        // Values that are not strings are written to JSON text first, so a map or another bean
        // converts to clazz by field names.
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(json, clazz);
    }
}
