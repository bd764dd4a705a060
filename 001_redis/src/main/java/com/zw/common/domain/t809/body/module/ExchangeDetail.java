package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Reference to an earlier exchange message (0x1302).
 */
@Data
public class ExchangeDetail implements Serializable {
    /**
     * Boxed fields, so an unset reference stays null rather than serial 0.
     */
    private Integer infoId;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
