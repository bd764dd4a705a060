/*
 * Encodes the body of a vehicle static-information sync message from a MainVehicleInfo. The
 * constructor converts the generic message body into MainVehicleInfo by a JSON round trip. toBody
 * then writes an optional plate number and colour, the data type, a 4-byte module length and the
 * module bytes. toBody stores the payload in module before calling setModule, which reads that
 * field, so the field is only filled during and after a toBody call. When the platform protocol
 * type is 1011, zhongweiExpand gets the first chance to write the module, and the standard switch
 * runs only if it returns false.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 类描述:车辆静态信息同步消息体编码
 */

public class EnUpBaseMsg19 extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpBaseMsg19.class);
    private MainVehicleInfo mainVehicleInfo;
    private T809PlatformParam t809PlatformParam;
    private Object module;

    /**
     * 车辆静态信息同步消息
     *
     * @param message
     */
    public EnUpBaseMsg19(T809Message message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // Serialising to JSON and parsing back maps whatever object the body holds onto
        // MainVehicleInfo field by field.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" + JSON.toJSONString(message));
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        switch (mainVehicleInfo.getDataType()) {
            // Only these two data types lead with plate and colour; any other type starts directly
            // with the data type.
            case 5633:
            case 5641:
                // 这两类数据带车牌号和车牌颜色
                body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
                // The colour is mapped using the protocol type, so the same platform colour may
                // give different bytes under different protocol types.
                body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                break;
            default:
                break;
        }

        body.writeShort(mainVehicleInfo.getDataType());
        module = mainVehicleInfo.getData();
        ByteBuf moduleBody = Unpooled.buffer();
        // The module is built in its own buffer so its size is known before the length field is
        // written; e.g. 5633 with a 10-byte UpInfo gives 2 + 4 + 10 = 16 in the length field.
        setModule(moduleBody);
        body.writeInt(moduleBody.readableBytes());
        body.writeBytes(moduleBody);
        moduleBody.release();
        return body;
    }

    private void setModule(ByteBuf body) {
        // A null payload leaves the module empty, so toBody writes a length of 0.
        if (Objects.isNull(module)) {
            return;
        }
        if (zhongweiExpand(body)) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {

            // Reached for 5633 under any protocol type, since zhongweiExpand returns false for it;
            // other types, including 5641 outside protocol 1011, leave the module empty.
            case 5633:
                // 静态信息
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                break;
            default:
                break;
        }
    }

    /**
     * 协议类型1011的扩展数据编码
     *
     * @param body
     * @return false 不是扩展数据 true 是扩展数据
     */
    private boolean zhongweiExpand(ByteBuf body) {
        // Returning false hands the data type back to the standard switch in setModule.
        if (t809PlatformParam.getProtocolType() != 1011) {
            return false;
        }
        switch (mainVehicleInfo.getDataType()) {
            // 5640 breaks out to the shared tail below and writes only the UpInfo bytes, with no
            // source type or serial number.
            case 5640:
                break;
            case 5639:
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                break;
            // 5641 writes the UpInfo bytes alone, as 5640 does, but returns here instead of
            // reaching the shared tail.
            case 5641:
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                return true;
            default:
                return false;
        }
        UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
        logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
        body.writeBytes(upInfo.getBytes());
        return true;
    }
}
