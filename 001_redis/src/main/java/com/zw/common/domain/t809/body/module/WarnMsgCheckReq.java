package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Request to confirm a warning (0x9405).
 */
@Data
public class WarnMsgCheckReq extends MainModule {
    private Integer warnType;
    /**
     * A Long and null until set; no unit is fixed here.
     */
    private Long warnTime;
}
