/*
 * Encodes the branch-link close notice as a single reason-code byte. The body is rebuilt as a
 * BranchClose through a JSON round trip.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 分链路拆链服务通知
 */
public class EnBranClose extends T809EnCodeMsg {

    private BranchClose close;

    public EnBranClose(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        close = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchClose.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // writeByte keeps only the low 8 bits of the reason code.
        body.writeByte(close.getReasonCode());
        return body;
    }
}
