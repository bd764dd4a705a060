/*
 * Holds two static concurrent maps, one for electronic waybill uploads and one for driver
 * information, that are shared across the process through the class itself.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.T809DriverInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class T809MsgUpManager {

    /**
     * 电子运单上传信息map
     */
    public static Map<String, ElectronicWaybill> electronicWaybillMap = new ConcurrentHashMap<>();

    /**
     * 驾驶员信息map
     */
    public static Map<String, T809DriverInfo> t809DriverInfoMap = new ConcurrentHashMap<>();
}
