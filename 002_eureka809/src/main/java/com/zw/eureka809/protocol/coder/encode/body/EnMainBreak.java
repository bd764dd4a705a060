/*
 * Encodes the link-break notice as one error-code byte. The body is rebuilt as a MainBreak through
 * a JSON round trip.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.MainBreak;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 链路拆链服务通知
 */
public class EnMainBreak extends T809EnCodeMsg {

    private MainBreak mainBreak;

    public EnMainBreak(T809Message message, T809Manager manager) {
        super(message.getMsgHead(), manager);
        mainBreak = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainBreak.class);
    }

    @Override
    public ByteBuf toBody() {
        // The capacity of 1 matches the single byte written. writeByte keeps only the low 8 bits
        // of the error code.
        ByteBuf body = Unpooled.buffer(1);
        body.writeByte(mainBreak.getErrorCode());
        return body;
    }
}
