package com.zw.common.domain.t809.body.module;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 2019 warning message of the slave link (0x9400): data type and its module.
 */
@Data
public class MainModule19 implements T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    private String vehicleNo;
    private Integer vehicleColor;
    /**
     * Declared Object, so the compiler does not require a MainModule subclass here.
     */
    private Object data;
}
