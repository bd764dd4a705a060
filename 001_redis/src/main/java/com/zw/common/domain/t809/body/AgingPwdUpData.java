/*
 * Holds the platform id and its two authorisation codes, tagged by a data type; Lombok generates
 * the accessors.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Platform authorisation codes (0x1700 / 0x1701).
 */
@Data
public class AgingPwdUpData implements T809MsgBody {
    private Integer dataType;
    private String platformId;
    private String authorizeCode1;
    private String authorizeCode2;
}
