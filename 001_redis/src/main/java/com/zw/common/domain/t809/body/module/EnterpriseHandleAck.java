package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Enterprise answer to a handling request (0x1306).
 */
@Data
public class EnterpriseHandleAck implements Serializable {
    /**
     * Not a MainModule, unlike the vehicle modules; it extends nothing.
     */
    private String dutyman;
    private Integer infoId;
    private Integer result;
}
