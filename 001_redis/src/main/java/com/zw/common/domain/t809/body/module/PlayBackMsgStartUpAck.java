package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Answer to a playback request (0x1A01).
 */
@Data
public class PlayBackMsgStartUpAck extends MainModule {
    private Integer result;
    private String serverIp;
    private Integer serverPort;
}
