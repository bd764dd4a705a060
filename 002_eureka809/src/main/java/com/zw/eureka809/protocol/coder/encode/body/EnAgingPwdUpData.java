/*
 * Encodes the random-key upload body from a message body that is converted to AgingPwdUpData
 * through a JSON round trip. Only data type 0x1701 has a layout. Any other type yields an empty
 * buffer.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.AgingPwdUpData;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 随机密钥服务上报数据
 *
 */
public class EnAgingPwdUpData extends T809EnCodeMsg {
    private AgingPwdUpData data;

    public EnAgingPwdUpData(T809Message message, T809Manager manager) {
        super(message.getMsgHead(), manager);
        data = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), AgingPwdUpData.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // For 0x1701 the body is a fixed 141 bytes: a 2-byte type, an 11-byte platform id and two
        // 64-byte codes. Each field is written at a fixed width by ASCIIToBytesByLen.
        switch (data.getDataType()) {
            case 0x1701: {
                // 写入随机密钥
                body.writeShort(data.getDataType());
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(data.getPlatformId(),11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(data.getAuthorizeCode1(),64));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(data.getAuthorizeCode2(),64));
                break;
            }
            default:
                break;
        }
        return body;
    }
}
