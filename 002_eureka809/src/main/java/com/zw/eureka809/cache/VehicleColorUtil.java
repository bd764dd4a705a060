/*
 * Translates plate color codes between 809 values and platform values for each protocol type,
 * using fixed tables filled in static blocks. Each table mixes two key families: "toPlat_" plus an
 * 809 color gives the platform color, and "to809_" plus a platform color gives the 809 color. A
 * type with no table, or a color with no entry, passes through unchanged.
 */
package com.zw.eureka809.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>创建用于有色牌转换平台颜色</p>
 */
public class VehicleColorUtil {

    /**
     * Keyed by protocol type. The tables are written only while the class loads.
     */
    private static final Map<Integer, Map<String, Integer>> VEHICLE_COLOR_CACHE = new ConcurrentHashMap<>();

    static {
        //江苏 1001
        Map<String, Integer> JiangShuColor = new ConcurrentHashMap<>();
        JiangShuColor.put("toPlat_6",  93);//国三排放 -> 黄色
        JiangShuColor.put("to809_93",  6);//黄色 -> 国三排放
        VEHICLE_COLOR_CACHE.put(1001, JiangShuColor);

        // Types 2001 and 2301 share the same map instance as 1001, so an entry added to one
        // appears in all three.
        VEHICLE_COLOR_CACHE.put(2001, JiangShuColor);

        VEHICLE_COLOR_CACHE.put(2301, JiangShuColor);
    }

    static {
        //冀岭 7
        Map<String, Integer> jiLingColor = new ConcurrentHashMap<>();
        jiLingColor.put("toPlat_6", 90);
        jiLingColor.put("to809_90", 6);
        jiLingColor.put("toPlat_7", 92);
        jiLingColor.put("to809_92", 7);
        jiLingColor.put("toPlat_5", 91);
        jiLingColor.put("to809_91", 5);
        // Round trips still hold here: 809 color 100 becomes platform 5 and platform 5 returns to
        // 100, while 809 color 5 goes to 91.
        jiLingColor.put("toPlat_100",  5);
        jiLingColor.put("to809_5", 100);
        VEHICLE_COLOR_CACHE.put(7, jiLingColor);
    }

    //四川 23
    static {
        Map<String, Integer> SiChuanColor = new ConcurrentHashMap<>();
        SiChuanColor.put("toPlat_13",  93);//国三排放 -> 黄色
        SiChuanColor.put("to809_93",  13);//黄色 -> 国三排放
        SiChuanColor.put("toPlat_14",  5);//国四排放 -> 蓝色
        SiChuanColor.put("to809_5",  14);//蓝色 -> 国四排放
        VEHICLE_COLOR_CACHE.put(23, SiChuanColor);
    }

    /**
     * Example: type 7 with color 6 reads key "toPlat_6" and returns 90; type 7 with color 1 finds
     * no key and returns 1.
     */
    public static int t809ColorToPlatColor(int protocolType, int color) {
        if (!VEHICLE_COLOR_CACHE.containsKey(protocolType)) {
            return color;
        }
        Map<String, Integer> cache = VEHICLE_COLOR_CACHE.get(protocolType);
        return cache.getOrDefault("toPlat_" + color, color);
    }

    /**
     * Example: type 23 with color 5 reads "to809_5" and returns 14; a type with no table returns
     * the color as given.
     */
    public static int platColorToT809Color(int protocolType, int color) {
        if (!VEHICLE_COLOR_CACHE.containsKey(protocolType)) {
            return color;
        }
        Map<String, Integer> cache = VEHICLE_COLOR_CACHE.get(protocolType);
        return cache.getOrDefault("to809_" + color, color);
    }
}
