/*
 * Holds the user id and password sent with the logout; Lombok generates the getters and setters.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Main-link logout request (0x1003).
 */
@Data
public class MainLogout implements T809MsgBody {
    private String userID;
    private String password;
}
