/*
 * Encodes the branch-link connection reply as a single result byte. The body is rebuilt as a
 * BranchConnectionAck through a JSON round trip.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 分链路连接应答
 */
public class EnBranConAck  extends T809EnCodeMsg {

    private BranchConnectionAck ack;

    public EnBranConAck(T809Message message, T809Manager manager) {
        super(message.getMsgHead(), manager);
        ack = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchConnectionAck.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // writeByte keeps only the low 8 bits of the result.
        body.writeByte(ack.getResult());
        return body;
    }
}
