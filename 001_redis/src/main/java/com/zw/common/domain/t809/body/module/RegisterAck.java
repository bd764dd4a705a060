package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Answer to a vehicle registration (0x9201).
 */
@Data
public class RegisterAck extends MainModule {
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    /**
     * Same fields as ExchangeVehicleAck, kept as a separate MainModule subclass.
     */
    private Integer result;
}
