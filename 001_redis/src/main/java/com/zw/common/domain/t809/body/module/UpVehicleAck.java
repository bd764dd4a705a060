package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Answer that carries only a result.
 */
@Data
public class UpVehicleAck extends MainModule {
    /**
     * Boxed; unboxing it before it is set throws NullPointerException.
     */
    private Integer result;
}
