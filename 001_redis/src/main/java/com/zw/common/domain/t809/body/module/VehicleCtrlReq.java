package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Vehicle control requests of the slave link (0x9501 to 0x9505), forwarded to the vehicle.
 */
@Data
public class VehicleCtrlReq extends MainModule {
    /**
     * One class serves all five requests, so fields that a given request does not set stay null.
     */
    private String monitorTel;
    private Integer lensId;
    private Integer sizeType;
    private Integer msgSequence;
    private Integer msgPriority;
    private String msgContent;
    private Integer commandType;
    private String authenticationCode;
    private String accessPointName;
    private String userName;
    private String password;
    private String serverIp;
    private Integer tcpPort;
    private Integer udpPort;
    private Long endTime;
}
