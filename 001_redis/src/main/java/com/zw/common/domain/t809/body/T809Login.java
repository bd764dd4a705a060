/*
 * Holds the user id, password and GNSS centre id of the login, plus a down-link IP and port;
 * Lombok generates the accessors.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Main-link login request (0x1001).
 */
@Data
public class T809Login implements T809MsgBody {
    private String userID;
    private String password;
    private Integer msgGnsscenterid;
    private String downLinkIp;
    private Integer downLinkPort;
}
