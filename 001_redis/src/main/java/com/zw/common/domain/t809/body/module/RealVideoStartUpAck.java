package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Answer to a real-time video request (0x1801).
 */
@Data
public class RealVideoStartUpAck extends MainModule {
    private Integer result;
    private String serverIp;
    /**
     * Same fields as PlayBackMsgStartUpAck; the two classes share no parent but MainModule.
     */
    private Integer serverPort;
}
