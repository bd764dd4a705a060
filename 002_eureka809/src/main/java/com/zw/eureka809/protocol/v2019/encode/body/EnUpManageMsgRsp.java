/*
 * Encodes the platform management answer body as a fixed sequence with no branches: data type, a
 * stated data length, the platform ID, start and end times as 8-byte values, lost dynamic data
 * count, a one-byte disconnect count and the disconnect time.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * @description 描述：平台管理应答消息，含平台ID、统计时段、动态数据丢失数和断线信息
 */
public class EnUpManageMsgRsp extends T809EnCodeMsg {


    private UpManageMsgRsp upManageMsgRsp;

    /**
     * 平台管理应答消息
     *
     * @param message    平台管理应答消息
     * @param t809Manager
     */
    public EnUpManageMsgRsp(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        upManageMsgRsp = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), UpManageMsgRsp.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(upManageMsgRsp.getDataType());
        // The length is taken from the message as given, not measured; the fields after it take 11
        // + 8 + 8 + 4 + 1 + 4 = 36 bytes.
        body.writeInt(upManageMsgRsp.getDataLength());
        // The platform ID is converted with a fixed length of 11, so the fields after it keep
        // fixed offsets.
        body.writeBytes(CoderUtil.ASCIIToBytesByLen(upManageMsgRsp.getPlatformId(), 11));
        body.writeLong(upManageMsgRsp.getStartTime());
        body.writeLong(upManageMsgRsp.getEndTime());
        body.writeInt(upManageMsgRsp.getLoseDymamicSum());
        body.writeByte(upManageMsgRsp.getDisconnectNum());
        body.writeInt(upManageMsgRsp.getDisconnectTime());
        return body;
    }

}
