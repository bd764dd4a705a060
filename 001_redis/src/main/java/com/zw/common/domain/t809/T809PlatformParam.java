package com.zw.common.domain.t809;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * Settings and link status of a superior platform (a row of zw_m_809_setting).
 */
@Data
public class T809PlatformParam implements Serializable {
    private String id;
    private String platformName;
    private Integer centerId;
    private String platformId;
    private String permitId;
    private String zoneDescription;
    private Integer protocolType;
    private String ip;
    private Integer port;
    private String ipBranch;
    private String userName;
    private String password;
    private Integer m;
    private Integer ia;
    private Integer ic;
    private String versionFlag;
    private String authorizeCode1;
    private String authorizeCode2;
    private Integer serverStatus;
    private Integer mainClient;
    private Integer mainStatus;
    private Integer branchServer;
    private Integer branchStatus;
    /**
     * The only field with a default: 0 until set, while the other Integers start null.
     */
    private Integer verifyCode = 0;

    /**
     * True when the slave-link source addresses are restricted (ip_branch, '#' separated).
     */
    public boolean isPranchIpParam() {
        // The literal text "null" counts as no restriction, just as a blank value does.
        return StringUtils.isNotBlank(ipBranch) && !"null".equals(ipBranch);
    }

    /**
     * The platform's unique code in the 11-byte platform id fields.
     */
    public String uniqueIdent() {
        // Returns platformId unchanged; no padding to 11 bytes happens here.
        return platformId;
    }
}
