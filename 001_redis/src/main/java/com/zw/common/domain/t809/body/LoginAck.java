/*
 * Holds the login result and the verify code that comes with it; Lombok generates the accessors.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Main-link login answer (0x1002).
 */
@Data
public class LoginAck implements T809MsgBody {
    private Integer result;
    private Integer verifyCode;
}
