/*
 * Tracks the vehicle exchange entries received for this platform plus a flag saying whether the
 * exchange process has been requested. Entries are added from a MainVehicleInfo and removed by
 * key. Removing the last entry also resets the flag through clear(), and the shared cache sweep
 * through cacheUselessClear() does the same, so the flag and the map are always emptied together.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ExchangeManager extends Manager {

    /**
     * 下级平台平台信息交互过程是否已经申请
     */
    private boolean isActive;

    /**
     * Keyed by vehicle number and colour joined with "-", which is the same string
     * removeExchangeInfo expects.
     */
    private Map<String, ExchangeManagerInfo> infoMap = new ConcurrentHashMap<>();

    /**
     * Constructing this bean runs Manager's constructor, which registers the instance in
     * ManagerList.
     */
    private ExchangeManager(){

    }

    @Override
    public void cacheUselessClear() {
         clear();
    }

    public Map<String, ExchangeManagerInfo> getInfoMap(){
        return infoMap;
    }

    /**
     * Returns the whole shared map, exactly like the no-argument form.
     */
    public Map<String, ExchangeManagerInfo> getInfoMap(String plateId){
        return infoMap;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void clear(){
        isActive = false;
        infoMap.clear();
    }

    public void addExchangeInfo(MainVehicleInfo vehicleInfo){
        ExchangeManagerInfo info = new ExchangeManagerInfo();
        info.setInfo(vehicleInfo);
        // A vehicle numbered A12345 with colour 2 is stored under "A12345-2", and a later add for
        // the same vehicle replaces the earlier entry.
        infoMap.put(info.getInfo().getVehicleNo()+"-"+info.getInfo().getVehicleColor(), info);
    }

    public void removeExchangeInfo(String key){
        infoMap.remove(key);
        // Emptying the map through removal also sets isActive back to false.
        if(infoMap.isEmpty()){
            clear();
        }
    }


}
