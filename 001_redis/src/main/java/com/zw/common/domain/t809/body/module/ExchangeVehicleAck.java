package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Result of a vehicle exchange request.
 */
@Data
public class ExchangeVehicleAck extends MainModule {
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    /**
     * Boxed: null until set, not 0.
     */
    private Integer result;
}
