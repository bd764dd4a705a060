/*
 * Carries the single verify code, an Integer that stays null until set.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Slave-link connect request (0x9001).
 */
@Data
public class BranchConnectReq implements T809MsgBody {
    private Integer verifyCode;
}
