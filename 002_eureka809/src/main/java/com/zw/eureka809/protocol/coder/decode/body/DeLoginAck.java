/*
 * Decodes a login acknowledgement, reading a one-byte result followed by an integer verify code,
 * in that order.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeLoginAck implements T809DeCodeBody{

    private LoginAck ack = new LoginAck();

    public DeLoginAck(ByteBuf in) {
        ack.setResult(CoderUtil.getByte(in));
        ack.setVerifyCode(CoderUtil.getInt(in));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return ack;
    }

}
