package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Electronic waybill of a vehicle (0x120B / 0x120D).
 */
@Data
public class ElectronicWaybill extends MainModule {
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    /**
     * Set separately; it is not derived from ewaybillInfo here.
     */
    private Integer ewaybillLength;
    private String ewaybillInfo;
}
