/*
 * Decodes a main-link close message, whose body holds only a reason code.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.MainClose;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeMainClose implements T809DeCodeBody{

    private MainClose mainClose = new MainClose();

    public DeMainClose(ByteBuf in) {
        mainClose.setReasonCode(CoderUtil.getByte(in));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return mainClose;
    }

}
