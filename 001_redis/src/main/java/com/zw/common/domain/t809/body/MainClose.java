/*
 * Carries only a reason code; Lombok generates getters, setters, equals and hashCode.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Main-link close notice (0x9008).
 */
@Data
public class MainClose implements T809MsgBody {
    private Integer reasonCode;
}
