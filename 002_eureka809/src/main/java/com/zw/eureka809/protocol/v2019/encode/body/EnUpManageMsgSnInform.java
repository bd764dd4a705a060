/*
 * Encodes the message serial-number notice body: data type, a 4-byte length, then a one-byte entry
 * count followed by data type, serial number and time for each entry.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

/**
 * 描述: 消息序号通知，逐条写入数据类型、消息序号和时间
 */
public class EnUpManageMsgSnInform extends T809EnCodeMsg {

    ManageMsgSnInform msgSnInform;

    public EnUpManageMsgSnInform(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        msgSnInform = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), ManageMsgSnInform.class);
    }


    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer(7);

        body.writeShort(msgSnInform.getDateType());
        // Entries go into a separate buffer so their total size is known before the length field
        // is written.
        ByteBuf informsBuf = Unpooled.buffer();
        informsBuf.writeByte(msgSnInform.getInformsList().size());
        msgSnInform.getInformsList().stream().forEach(inform -> {
            informsBuf.writeShort(inform.getDataType());
            informsBuf.writeInt(inform.getMsgSn());
            informsBuf.writeLong(inform.getTime());
        });
        // The length includes the count byte: 1 + 14 per entry, so two entries give 29 and an
        // empty list gives 1.
        body.writeInt(informsBuf.writerIndex());
        body.writeBytes(informsBuf);
        // The temporary buffer's bytes have already been copied into body, so it is released here.
        ReferenceCountUtil.release(informsBuf);
        return body;
    }

}
