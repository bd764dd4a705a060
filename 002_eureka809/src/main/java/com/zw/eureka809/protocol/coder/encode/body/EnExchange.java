/*
 * Encodes exchange-information bodies. toBody writes the 2-byte data type, then asks setData for a
 * sub-body chosen by that type and prefixes it with its int length. setData re-parses the JSON
 * data into the class matching each type. platformParam is kept because the object id width
 * depends on the protocol type.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.CheckAck;
import com.zw.common.domain.t809.body.module.EnterpriseHandleAck;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyAck;
import com.zw.common.domain.t809.body.module.ExchangeDetail;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 交互信息
 */
public class EnExchange extends T809EnCodeMsg {

    /**
     * 消息主体
     */
    private ExchangeInfo info;

    private T809PlatformParam platformParam;

    public EnExchange(T809Message message, T809Manager manager, T809PlatformParam platformParam) {
        super(message.getMsgHead(), manager);
        this.platformParam = platformParam;
        info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(info.getDataType());

        // An unknown type gives null. The body is then only the 2-byte type, with no length field.
        ByteBuf infoBody = setData();
        if (null != infoBody) {
            // The length prefix counts the sub-body bytes. For 0x1302 the sub-body is 4 bytes, so
            // the whole body is 2 + 4 + 4 = 10 bytes.
            body.writeInt(infoBody.readableBytes());
            body.writeBytes(infoBody);
            // The sub-body was created here and fully copied, so it is released immediately.
            infoBody.release();
        }
        return body;
    }

    /**
     * 设置交互信息
     *
     * @return 数据体, 未知数据类型时为null
     */
    private ByteBuf setData() {
        ByteBuf body = null;
        byte[] infoContents = null;
        switch (info.getDataType()) {
            //信息交互请求
            case 0x1301:
                body = Unpooled.buffer();
                CheckAck checkAck = JSON.parseObject(info.getData().toJSONString(), CheckAck.class);
                body.writeByte(checkAck.getObjectType());
                // Protocol type 2001 uses a 20-byte object id field. All other types use 12 bytes.
                if (platformParam.getProtocolType() == 2001) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 20));
                } else {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 12));
                }
                body.writeInt(checkAck.getInfoId());
                // Free-text content has no fixed width, so its GBK byte count is written before
                // the bytes themselves.
                infoContents = CoderUtil.GBKStringToBytes(checkAck.getInfoContent());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                return body;
            //信息交互撤销
            case 0x1302:
                body = Unpooled.buffer();
                ExchangeDetail msg = JSON.parseObject(info.getData().toJSONString(), ExchangeDetail.class);
                body.writeInt(msg.getInfoId());
                return body;
            // 业户处理报警反馈
            case 0x1305:
                body = Unpooled.buffer();
                EnterpriseOnDutyAck enterpriseOnDutyAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseOnDutyAck.class);
                // The duty-person field is padded or cut to 55 GBK bytes, the same width that
                // 0x1306 uses.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseOnDutyAck.getDutyman(), 55));
                body.writeInt(enterpriseOnDutyAck.getInfoId());
                infoContents = CoderUtil.GBKStringToBytes(enterpriseOnDutyAck.getInfoContent());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                return body;
            // 业户处理上级平台督办应答
            case 0x1306:
                body = Unpooled.buffer();
                EnterpriseHandleAck enterpriseHandleAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseHandleAck.class);
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseHandleAck.getDutyman(), 55));
                body.writeInt(enterpriseHandleAck.getInfoId());
                body.writeByte(enterpriseHandleAck.getResult());
                return body;
        }
        return null;
    }

    private void setHead(ByteBuf body, ExchangeDetail msg) {

    }
}
