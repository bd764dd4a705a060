/*
 * Carries only an error code, null until set; Lombok generates the accessors.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Main-link interruption notice (0x1007).
 */
@Data
public class MainBreak implements T809MsgBody {
    private Integer errorCode;
}
