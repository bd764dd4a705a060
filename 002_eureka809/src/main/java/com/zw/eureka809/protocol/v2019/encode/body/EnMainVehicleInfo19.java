/*
 * Encodes the body of a 2019 main-link vehicle message, in the same steps as the 2011 encoder:
 * head fields, then a sub-body built in its own buffer and prefixed with its length. The answers
 * to 0x1205 and 0x1206 are written from the vehicle info's source fields before the null check on
 * the data object. The remaining types each convert the data object through JSON. Registration
 * uses wider fields plus an IMEI, and positions use the 2019 helper with the platform settings.
 * Driver bodies add a licence expiry, and several answers are prefixed with the source type and
 * serial of the request.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ExchangeVehicleReq;
import com.zw.common.domain.t809.body.module.PlayBackMsgStartUpAck;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.RealVideoStartUpAck;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.StringUtil;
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
 * @description 描述：车辆相关主链路消息(2019版)，车牌号21、车牌颜色1、子业务类型2、后续数据长度4、子业务数据体
 */
public class EnMainVehicleInfo19 extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnMainVehicleInfo19.class);

    private MainVehicleInfo mainVehicleInfo;
    /**
     * Set by toBody from the vehicle info's data just before setModule, which reads it for every
     * type except 0x1205 and 0x1206.
     */
    private Object module;
    private T809PlatformParam t809PlatformParam;

    public EnMainVehicleInfo19(T809Message message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // A JSON round trip turns the body into a MainVehicleInfo by matching property names.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" + JSON.toJSONString(message));
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        // The protocol type selects how the platform's color code maps to the one-byte protocol
        // code.
        body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        body.writeShort(mainVehicleInfo.getDataType());
        module = mainVehicleInfo.getData();
        ByteBuf moduleBody = Unpooled.buffer();
        setModule(moduleBody);
        // The readable bytes of the fresh buffer are exactly what setModule wrote; for 0x1205 that
        // is 2 + 4 = 6.
        body.writeInt(moduleBody.readableBytes());
        body.writeBytes(moduleBody);
        // Released once its bytes are copied into body, which is returned to the caller.
        moduleBody.release();
        return body;
    }

    private void setModule(ByteBuf body) {
        // These answers carry only the source type and serial of the request, taken from the
        // vehicle info, so they are written even when there is no data object.
        switch (mainVehicleInfo.getDataType()) {
            //启动车辆定位信息交换应答 / 结束车辆定位信息交换应答
            case 0x1205:
            case 0x1206:
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                // The return skips the data switch below, so these 6-byte answers never depend on
                // the data object.
                return;
            default:
                break;
        }
        // For every other type, a missing data object leaves the sub-body empty, and toBody writes
        // a length of 0.
        if (Objects.isNull(module)) {
            return;
        }
        byte[] bs = null;
        switch (mainVehicleInfo.getDataType()) {
            //上传车辆注册信息
            case 0x1201:
                UpRegister register = JSON.parseObject(JSONObject.toJSONString(module), UpRegister.class);
                // Registration is laid out as fixed widths of 11, 11, 30, 15, 30 and 13 bytes, 110
                // bytes in all, and the platform id comes from the settings.
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getProducerId(), 11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalModelType(), 30));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getImei(), 15));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalId(), 30));
                // The SIM code is cut to 13 characters, then encoded at a fixed 13 bytes.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(StringUtil.getStringByLen(register.getTerminalSimcode(), 13), 13));
                break;
            //实时上传车辆定位信息
            case 0x1202:
                T809GpsInfo t809GpsInfo = JSON.parseObject(JSONObject.toJSONString(module), T809GpsInfo.class);
                // The 2019 position helper is also given the platform settings, unlike the 2011
                // one.
                T809EnMsgUtils.setVesion2019Gps(t809GpsInfo.getGps(), body, t809PlatformParam);
                break;
            //车辆定位信息自动补报
            case 0x1203:
                ReGpsInfo reGpsInfo = JSON.parseObject(JSONObject.toJSONString(module), ReGpsInfo.class);
                // The single count byte is taken from the same list that is then written.
                body.writeByte(reGpsInfo.getGpsList().size());
                for (VehicleGps gps : reGpsInfo.getGpsList()) {
                    T809EnMsgUtils.setVesion2019Gps(gps, body, t809PlatformParam);
                }
                break;
            //申请交换指定车辆定位信息请求 / 补发车辆定位信息请求
            case 0x1207:
            case 0x1209:
                // Start and end time as 8-byte values, 16 bytes for both sub-types.
                ExchangeVehicleReq exchangeVehicleReq = JSON.parseObject(JSONObject.toJSONString(module), ExchangeVehicleReq.class);
                body.writeLong(exchangeVehicleReq.getStartTime());
                body.writeLong(exchangeVehicleReq.getEndTime());
                break;
            //上报驾驶员身份识别信息应答: 源子业务类型和源报文序号由驾驶员信息带来，共290字节
            case 0x120A:
                // Here the source type and serial come from the driver object itself, not from the
                // vehicle info as in the video answers.
                T809DriverInfo driverAck = JSON.parseObject(JSONObject.toJSONString(module), T809DriverInfo.class);
                body.writeShort(driverAck.getSourceDataType());
                body.writeInt(driverAck.getSourceMsgSn());
                setDriver(driverAck, body);
                break;
            //主动上报驾驶员身份信息
            case 0x120C:
                T809DriverInfo driverInfo = JSON.parseObject(JSONObject.toJSONString(module), T809DriverInfo.class);
                // The proactive report has no source fields, so it is 284 bytes: 276 of text plus
                // the 8-byte expiry.
                setDriver(driverInfo, body);
                break;
            //上报车辆电子运单应答
            case 0x120B:
                ElectronicWaybill waybillAck = JSON.parseObject(JSONObject.toJSONString(module), ElectronicWaybill.class);
                // The waybill answer takes its source fields from the module, then writes a 4-byte
                // byte count and the GBK text.
                body.writeShort(waybillAck.getSourceDataType());
                body.writeInt(waybillAck.getSourceMsgSn());
                bs = CoderUtil.GBKStringToBytes(waybillAck.getEwaybillInfo());
                body.writeInt(bs.length);
                body.writeBytes(bs);
                break;
            //主动上报车辆电子运单信息
            case 0x120D:
                ElectronicWaybill waybill = JSON.parseObject(JSONObject.toJSONString(module), ElectronicWaybill.class);
                // The proactive waybill report carries only the length-prefixed text, with no
                // source fields.
                bs = CoderUtil.GBKStringToBytes(waybill.getEwaybillInfo());
                body.writeInt(bs.length);
                body.writeBytes(bs);
                break;
            //实时音视频请求应答
            case 0x1801:
                RealVideoStartUpAck realVideoAck = JSON.parseObject(JSONObject.toJSONString(module), RealVideoStartUpAck.class);
                // With the source fields added in setVideoAck, this answer is 2 + 4 + 1 + 32 + 2 =
                // 41 bytes.
                setVideoAck(realVideoAck.getResult(), realVideoAck.getServerIp(), realVideoAck.getServerPort(), body);
                break;
            //远程录像回放请求应答
            case 0x1A01:
                PlayBackMsgStartUpAck playBackAck = JSON.parseObject(JSONObject.toJSONString(module), PlayBackMsgStartUpAck.class);
                setVideoAck(playBackAck.getResult(), playBackAck.getServerIp(), playBackAck.getServerPort(), body);
                break;
            //实时音视频停止应答 / 远程录像回放控制应答 / 远程录像下载完成通知应答
            case 0x1802:
            case 0x1A02:
            case 0x1B03:
                UpVehicleAck vehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                // Source fields from the vehicle info, then the result, 7 bytes in all.
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(vehicleAck.getResult());
                break;
            // Any other sub-type writes nothing, giving a zero-length sub-body.
            default:
                break;
        }
    }

    /**
     * 驾驶员信息：姓名16、身份证号20、从业资格证40、发证机构200、证照有效期8
     */
    private void setDriver(T809DriverInfo driverInfo, ByteBuf body) {
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getDriverName(), 16));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getDriverId(), 20));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getLicence(), 40));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getOrgName(), 200));
        // A missing expiry is written as 0, so the driver block is always 276 + 8 = 284 bytes.
        body.writeLong(driverInfo.getLicenceEndTime() == null ? 0L : driverInfo.getLicenceEndTime());
    }

    /**
     * 音视频请求应答：源子业务类型2、源报文序号4(取自消息体)，结果1、服务器IP32、端口2
     */
    private void setVideoAck(Integer result, String serverIp, Integer serverPort, ByteBuf body) {
        // The source fields are read from the vehicle info, not from the answer object, for both
        // 0x1801 and 0x1A01.
        body.writeShort(mainVehicleInfo.getSourceDataType());
        body.writeInt(mainVehicleInfo.getSourceMsgSn());
        body.writeByte(result);
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(serverIp, 32));
        body.writeShort(serverPort);
    }
}
