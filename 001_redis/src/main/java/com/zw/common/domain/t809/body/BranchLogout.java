/*
 * Carries only the verify code, an Integer that stays null until set.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Slave-link logout request (0x9003).
 */
@Data
public class BranchLogout implements T809MsgBody {
    private Integer verifyCode;
}
