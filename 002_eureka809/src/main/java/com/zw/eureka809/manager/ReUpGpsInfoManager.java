/*
 * Caches re-uploaded GPS data per upstream platform, grouped per vehicle. It also stores the time
 * of the latest add for each platform. addGpsInfo builds or extends a ReUpGpsInfo for each
 * vehicle. Other code can read a platform's group with getReInfo, check how long it has been idle
 * with getLastTimeByPlateId, and drop the group with clear(String).
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.domain.ReUpGpsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ReUpGpsInfoManager extends Manager {

    /**
     * Maps platform id to a map of vehicle key to that vehicle's accumulated re-upload data.
     */
    private Map<String, Map<String, ReUpGpsInfo>> reInfo = new ConcurrentHashMap<>();

    /**
     * Holds the time of the most recent addGpsInfo call for each platform id.
     */
    private Map<String, Long> plateCountTime = new ConcurrentHashMap<>();

    private ReUpGpsInfoManager(){

    }

    @Override
    public void cacheUselessClear() {
        clear();
    }

    public void addGpsInfo(MainVehicleInfo info, String t809PlatId, MsgUtil msgUtil, Integer protocolType){
        // Locking on the interned id makes every add for one platform run one at a time, while
        // different platforms proceed in parallel.
        synchronized (t809PlatId.intern()){
            // A fresh map from getOrDefault is put into reInfo only in the new-vehicle branch
            // below.
            Map<String, ReUpGpsInfo> infoMap = reInfo.getOrDefault(t809PlatId, new ConcurrentHashMap<>());

            plateCountTime.put(t809PlatId, System.currentTimeMillis());

            // Platform P1 with vehicle A12345 and colour 2 gives the key "P1_A12345_2".
            String infoKey = t809PlatId +"_"+info.getVehicleNo() +"_"+info.getVehicleColor();
            if(infoMap.containsKey(infoKey)){
                infoMap.get(infoKey).addGpsInfo(t809PlatId, msgUtil, protocolType, JSON.parseObject(info.getData().toString(), T809GpsInfo.class));
            }else{
                ReUpGpsInfo reUpGpsInfo = new ReUpGpsInfo();
                reUpGpsInfo.setExternalVehicleId(info.getExternalVehicleId());
                reUpGpsInfo.setVehicleNo(info.getVehicleNo());
                reUpGpsInfo.setVehicleColor(info.getVehicleColor());
                reUpGpsInfo.setDataType(0x1203);
                reUpGpsInfo.addGpsInfo(t809PlatId, msgUtil, protocolType, JSON.parseObject(info.getData().toString(), T809GpsInfo.class));
                infoMap.put(infoKey, reUpGpsInfo);
                reInfo.put(t809PlatId, infoMap);
            }
        }

    }

    public void clear(){
    }

    public Long getLastTimeByPlateId(String t809PlatId){
        // A platform with no recorded add reports the current time, so it looks as if it had just
        // been active.
        return plateCountTime.getOrDefault(t809PlatId, System.currentTimeMillis());
    }

    /**
     * Drops the platform's cached vehicles but keeps its last-add timestamp.
     */
    public void clear(String t809PlatId){
        reInfo.remove(t809PlatId);
    }

    public Map<String, ReUpGpsInfo> getReInfo(String t809PlatId) {
        return reInfo.get(t809PlatId);
    }
}
