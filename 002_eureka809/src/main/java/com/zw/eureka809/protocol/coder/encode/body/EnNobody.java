/*
 * Encoder for messages that have only a head and no body.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;

public class EnNobody extends T809EnCodeMsg {

    public EnNobody(T809Message message, T809Manager manager) {
        super(message.getMsgHead(), manager);
    }

    @Override
    public ByteBuf toBody() {
        // toBody returns null to mean there is no body. toBuf, given a null body, writes only the
        // head and uses a size of 0.
        return null;
    }
}
