/*
 * Declares the reads and state updates on 809 platform settings, keyed by setting id: a filtered
 * lookup of setting records plus writes to individual connection-state flags or several at once.
 */
package com.zw.eureka809.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.List;

public interface T809SettingDao {

    List<T809PlatformParam> getPlatFrom(String id,Integer serverStatus) throws Exception;

    void updateMainStatus(String plateId,Integer status) throws Exception;

    void updateMainClientStatus(String plateId,Integer status) throws Exception;

    void updateBranchStatus(String plateId,Integer status) throws Exception;

    void updateAllStatus(String plateId) throws Exception;

    void updateOpenService(String plateId) throws Exception;

}
