package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Period of a vehicle exchange request.
 */
@Data
public class ExchangeVehicleReq extends MainModule {
    /**
     * Both bounds are Long and start null; no order check is made here.
     */
    private Long startTime;
    private Long endTime;
}
