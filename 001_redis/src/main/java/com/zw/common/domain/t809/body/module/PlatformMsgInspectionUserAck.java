/*
 * Holds the inspected object, the source data type and serial being answered, and the responder's
 * address, name, phone, social security and ID card numbers, photo bytes and logs.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Inspection answer of the on-duty user (0x1310 / 0x1311).
 */
@Data
public class PlatformMsgInspectionUserAck implements Serializable {
    private Integer objectType;
    private String objectId;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private String responderIpAddress;
    private String responder;
    private String responderTel;
    private String socialSecurityNumber;
    private String idCardNumber;
    private byte[] responderPhoto;
    private String responderLogs;
}
