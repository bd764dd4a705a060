package com.zw.common.domain.message;

import java.io.Serializable;

import lombok.Data;

/**
 * Description of an F3 message: its id, platform and routing.
 */
@Data
public class MsgDesc implements Serializable {
    /**
     * Keeps this spelling; Lombok generates getMsgID and setMsgID from it.
     */
    private Integer msgID;
    private String t809PlatId;
    private String monitorId;
    private Integer sendType;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
