package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Vehicle message of the main link: plate, colour, data type and its module.
 */
@Data
public class MainVehicleInfo implements T809MsgBody {
    private String externalVehicleId;
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private Integer dataLength;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    /**
     * Declared Object, so the compiler does not require a MainModule subclass here and readers
     * must check the class.
     */
    private Object data;
}
