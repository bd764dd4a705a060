/*
 * Reads and updates rows of the zw_m_809_setting table through an injected JdbcTemplate.
 * getPlatFrom builds a SELECT limited to flag=1, narrows it by server status and id when given,
 * and maps each row column by column into a T809PlatformParam. The update methods each write one
 * or several connection-state columns of the single row whose id matches, with values bound as
 * parameters.
 */
package com.zw.eureka809.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class T809SettingDaoImpl implements T809SettingDao {

    @Autowired
    private JdbcTemplate mysqlJdbcTemplate;

    /**
     * Returns an empty list when nothing matches; for example settingId "7" with serverStatus 1
     * runs "where flag=1 and server_status=1 and id=?" with "7" bound.
     */
    @Override
    public List<T809PlatformParam> getPlatFrom(String settingId, Integer serverStatus) throws Exception {
        List<T809PlatformParam> t809PlatformParamList = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM zw_m_809_setting where flag=1 ");
        List<Object> params = new ArrayList<>();
        // A null serverStatus skips this filter; the value goes straight into the SQL text, so
        // params only ever holds settingId.
        if (serverStatus != null) {
            sql.append(" and server_status=").append(serverStatus);
        }
        // Both null and empty settingId leave the query unrestricted by id.
        if (StringUtils.isNotEmpty(settingId)) {
            sql.append(" and id=?");
            params.add(settingId);
        }
        List<Map<String, Object>> list = mysqlJdbcTemplate.queryForList(sql.toString(), params.toArray());

        for (Map<String, Object> map : list) {
            String id = String.valueOf(map.get("id"));

            T809PlatformParam platformParam = new T809PlatformParam();
            // Columns read with toString() must be non-null, and the numeric ones must hold
            // integer text, or the conversion throws and the whole call fails.
            platformParam.setCenterId(Integer.valueOf(map.get("center_id").toString()));
            platformParam.setPlatformId(map.get("platform_id").toString());
            platformParam.setPermitId(map.get("permit_id").toString());
            platformParam.setZoneDescription(map.get("zone_description").toString());
            platformParam.setProtocolType(Integer.valueOf(map.get("protocol_type").toString()));
            // The branch columns fall back to 0 or an empty string when the column is missing from
            // the row map.
            platformParam.setBranchServer(Integer.valueOf(map.getOrDefault("branch_server", 0).toString()));
            platformParam.setBranchStatus(Integer.valueOf(map.getOrDefault("branch_status", 0).toString()));
            platformParam.setMainClient(Integer.valueOf(map.get("main_client").toString()));
            platformParam.setMainStatus(Integer.valueOf(map.get("main_status").toString()));
            platformParam.setServerStatus(Integer.valueOf(map.get("server_status").toString()));
            platformParam.setIpBranch(String.valueOf(map.getOrDefault("ip_branch", "")));
            // String.valueOf turns a null column into the text "null" instead of throwing.
            platformParam.setIp(String.valueOf(map.get("ip")));
            platformParam.setPort(Integer.valueOf(map.get("port").toString()));
            platformParam.setPassword(String.valueOf(map.get("password")));
            platformParam.setUserName(String.valueOf(map.get("user_name")));
            platformParam.setM(Integer.valueOf(map.get("m").toString()));
            platformParam.setIa(Integer.valueOf(map.get("ia").toString()));
            platformParam.setIc(Integer.valueOf(map.get("ic").toString()));
            platformParam.setPlatformName(String.valueOf(map.get("platform_name")));
            platformParam.setAuthorizeCode1(String.valueOf(map.get("authorize_code1")));
            platformParam.setAuthorizeCode2(String.valueOf(map.get("authorize_code2")));
            platformParam.setVersionFlag(String.valueOf(map.get("version_flag")));
            platformParam.setId(id);
            t809PlatformParamList.add(platformParam);
        }
        return t809PlatformParamList;
    }

    /**
     * Touches only main_status; an unknown id updates no row and raises no error.
     */
    @Override
    public void updateMainStatus(String settingId, Integer status) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET main_status=?  WHERE id = ?";
        Object[] objects = new Object[] {status, settingId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    /**
     * Same pattern as updateMainStatus, but writes main_client.
     */
    @Override
    public void updateMainClientStatus(String settingId, Integer status) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET main_client=?  WHERE id = ?";
        Object[] objects = new Object[] {status, settingId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    /**
     * Same pattern again, writing branch_status.
     */
    @Override
    public void updateBranchStatus(String settingId, Integer status) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET branch_status = ? WHERE id = ?";
        Object[] objects = new Object[] {status, settingId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    /**
     * Resets all five state columns to 0 in one statement, so the row is never left with only some
     * flags cleared.
     */
    @Override
    public void updateAllStatus(String plateId) throws Exception {
        //关闭从链路服务,并且下级平台手动连接
        String sql = "UPDATE zw_m_809_setting SET branch_status = 0,main_status=0,server_status=0,main_client=0,branch_server=0 WHERE id = ?";
        Object[] objects = new Object[] {plateId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    /**
     * Differs from updateAllStatus only in setting server_status and branch_server to 1; the other
     * three state columns are still cleared.
     */
    @Override
    public void updateOpenService(String plateId) throws Exception {
        //开放从链路服务,并且下级平台手动连接
        String sql = "UPDATE zw_m_809_setting SET branch_status = 0,main_status=0,server_status=1,main_client=0,branch_server=1 WHERE id = ?";
        Object[] objects = new Object[] {plateId};
        mysqlJdbcTemplate.update(sql, objects);
    }
}
