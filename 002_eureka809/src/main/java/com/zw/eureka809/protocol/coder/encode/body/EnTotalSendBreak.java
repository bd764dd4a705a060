/*
 * Encodes the resend-location request body from a TotalSendBreak rebuilt through a JSON round
 * trip. The body is a count followed by a start time and an end time.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 补发车辆定位信息
 */
public class EnTotalSendBreak extends T809EnCodeMsg {

    private TotalSendBreak totalSendBreak;

    public EnTotalSendBreak(T809Message message, T809Manager manager) {
        super(message.getMsgHead(), manager);
        totalSendBreak = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), TotalSendBreak.class);
    }

    @Override
    public ByteBuf toBody() {
        // The layout is fixed at 20 bytes: a 4-byte total followed by two 8-byte times, written in
        // that order.
        ByteBuf record = Unpooled.buffer();
        record.writeInt(totalSendBreak.getTotal());
        record.writeLong(totalSendBreak.getStartTime());
        record.writeLong(totalSendBreak.getEndTime());
        return record;
    }
}
