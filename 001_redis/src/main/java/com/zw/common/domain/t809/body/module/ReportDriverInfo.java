package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Request for a vehicle's driver (0x920A).
 */
@Data
public class ReportDriverInfo extends MainModule {
    /**
     * Boxed and null until set, so readers must check it before unboxing.
     */
    private Integer flag;
}
