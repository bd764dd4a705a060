/*
 * Encodes the body of a single-vehicle monitoring exchange message, which answers platform
 * requests about a vehicle. Every data type starts with plate number, colour and data type,
 * followed by a 4-byte length and a module built in a separate buffer. setModule picks the module
 * layout by data type. Each listed answer starts with the source data type and source serial
 * number of the request it answers, then type-specific fields. toBody must set module before
 * setModule runs, since setModule reads that field.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.TakePhotosAck;
import com.zw.common.domain.t809.body.module.UpTravelAck;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 描述：车辆单项监控信息交换消息
 */
public class EnUpCtrlMsg19 extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpCtrlMsg19.class);

    private MainVehicleInfo mainVehicleInfo;
    private Object module;
    private T809PlatformParam t809PlatformParam;

    /**
     * 车辆单项监控信息交换消息
     *
     * @param message
     * @param t809Manager
     * @param t809PlatformParam
     */
    public EnUpCtrlMsg19(T809Message message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // A JSON round trip converts the generic body object into MainVehicleInfo.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        body.writeShort(mainVehicleInfo.getDataType());
        module = mainVehicleInfo.getData();
        ByteBuf moduleBody = Unpooled.buffer();
        setModule(moduleBody);
        // The length counts only the module bytes; e.g. a 5377 answer gives 2 + 4 + 1 = 7.
        body.writeInt(moduleBody.readableBytes());
        body.writeBytes(moduleBody);
        moduleBody.release();
        return body;
    }

    private void setModule(ByteBuf body) {
        // A null payload or an unlisted data type leaves the module empty and the length field 0.
        if (Objects.isNull(module)) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {
            case 5377:
            case 5379:
            // These three answers share one layout: source type, source serial number and a
            // one-byte result.
            case 5381:
                // 只带结果的应答
                UpVehicleAck vehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(vehicleAck.getResult());
                break;
            case 5378:
                // 拍照应答
                TakePhotosAck photosAck = JSON.parseObject(JSONObject.toJSONString(module), TakePhotosAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(photosAck.getPhotoRspFlag());
                // The GNSS position is written by the shared 2019 helper with the platform
                // parameters, between the flag byte and the lens id.
                T809EnMsgUtils.setVesion2019Gps(photosAck.getGnssData(), body, t809PlatformParam);
                body.writeByte(photosAck.getLensId());
                // The photo length comes from the payload field, not from the size of the byte
                // array written after it.
                body.writeInt(photosAck.getPhotoLen());
                body.writeByte(photosAck.getSizeType());
                body.writeByte(photosAck.getType());
                body.writeBytes(photosAck.getPhoto());
                break;
            case 5380:
                // 行驶记录应答
                UpTravelAck travelAck = JSON.parseObject(JSONObject.toJSONString(module), UpTravelAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(travelAck.getCommandType());
                // A null record writes length 0 and no data, so the receiver still finds the
                // length field; e.g. 20 bytes of data give a module of 2 + 4 + 1 + 4 + 20 = 31.
                if (Objects.nonNull(travelAck.getTraveldataInfo())) {
                    body.writeInt(travelAck.getTraveldataInfo().length);
                    body.writeBytes(travelAck.getTraveldataInfo());
                } else {
                    body.writeInt(0);
                }
                break;
            default:
                break;
        }
    }
}
