/*
 * Encodes the sub-business part of the 2019 uplink alarm interaction message. The output is the
 * data type in 2 bytes, then a 4-byte length, then the data laid out for that type. The
 * constructor turns the message body into MainVehicleInfo. toBody copies that object's data into
 * the module field and then calls setModule, which reads module and writes the fields for the data
 * type. setModule therefore works only after toBody has set module. Each case converts module into
 * its body class by a JSON round trip.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

/**
 * 主链路报警信息交互消息(2019版)：子业务类型2、后续数据长度4、子业务数据体；车牌不在数据类型之前
 */
public class EnUpWarnMsg19 extends T809EnCodeMsg {

    /**
     * Parsed body of the message; it gives the data type, the data, the plate and the colour.
     */
    private MainVehicleInfo mainVehicleInfo;

    /**
     * Set by toBody just before setModule reads it, so the two calls share this field.
     */
    private Object module;

    /**
     * Gives the unique code of the reporting platform and the protocol type used to map the
     * colour.
     */
    private T809PlatformParam platform;

    public EnUpWarnMsg19(T809Message message, T809Manager t809Manager, T809PlatformParam platform) {
        super(message.getMsgHead(), t809Manager);
        this.platform = platform;
        // Serializing and reparsing maps whatever the body object holds onto MainVehicleInfo by
        // matching property names.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(mainVehicleInfo.getDataType());
        module = mainVehicleInfo.getData();
        // The data is built in its own buffer so the length written ahead of it is its byte count.
        ByteBuf buf = Unpooled.buffer();
        setModule(buf);
        // The data buffer is fresh, so its writer index equals the bytes written. For example,
        // 0x1403 writes 4 + 1 bytes, so the length is 5; 0x1401 gives 11 and 0x1411 gives 7.
        body.writeInt(buf.writerIndex());
        // Copying advances buf's reader index; the caller gets only body, so buf is released here.
        body.writeBytes(buf);
        ReferenceCountUtil.release(buf);
        return body;
    }

    /**
     * A null module or an unmatched data type adds nothing, so the length is 0.
     */
    private void setModule(ByteBuf body) {
        if (module == null) {
            return;
        }
        SupervisionAck supervisionAck = null;
        switch (mainVehicleInfo.getDataType()) {
            // 报警督办应答：报警督办ID4、源子业务类型2、源报文序号4、结果1
            case 0x1401: {
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                // The 4-byte supervision ID is taken from the ack's msgSn.
                body.writeInt(supervisionAck.getMsgSn());
                body.writeShort(supervisionAck.getSourceDataType());
                body.writeInt(supervisionAck.getSourceMsgSn());
                body.writeByte(supervisionAck.getResult());
            }
            break;
            // 上报报警信息
            case 0x1402: {
                UpWarn warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                // 发起报警平台唯一编码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.uniqueIdent(), 11));
                body.writeShort(warn.getWarnType());
                body.writeLong(warn.getWarnTime());
                body.writeLong(warn.getStartTime());
                body.writeLong(warn.getEndTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), CoderUtil.VEHICLE_NO_LENGTH));
                // The platform's own colour code is mapped to the 809 value according to the
                // platform's protocol type.
                body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                        mainVehicleInfo.getVehicleColor()));
                // 被通报报警的平台唯一编码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
                // A missing route id is sent as 0 rather than failing on unboxing.
                body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                // The length prefix counts GBK bytes, not characters; a Chinese character takes 2
                // bytes in GBK, so "报警" gives 4.
                byte[] bs = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                body.writeInt(bs.length);
                body.writeBytes(bs);
            }
            break;
            // 主动上报报警处理结果：报警信息ID4、结果1
            case 0x1403: {
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                body.writeInt(supervisionAck.getMsgSn());
                body.writeByte(supervisionAck.getResult());
            }
            break;
            // 报警督办确认：源子业务类型2、源报文序号4、结果1
            case 0x1411: {
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                body.writeShort(supervisionAck.getSourceDataType());
                body.writeInt(supervisionAck.getSourceMsgSn());
                body.writeByte(supervisionAck.getResult());
            }
            break;
            default:
                break;
        }
    }
}
