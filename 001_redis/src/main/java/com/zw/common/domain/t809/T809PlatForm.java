package com.zw.common.domain.t809;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * A platform at run time: its settings, its main and slave channels and the login state.
 */
@Data
public class T809PlatForm {
    private T809PlatformParam platformParam;
    private Channel mainClient;
    private Channel branchChannel;
    /**
     * A primitive boolean, so Lombok names the getter isMainConnectReq.
     */
    private boolean mainConnectReq;
    /** seconds */
    private long closeMainTime;
    /** milliseconds */
    private long lastLinkMainTime;
}
