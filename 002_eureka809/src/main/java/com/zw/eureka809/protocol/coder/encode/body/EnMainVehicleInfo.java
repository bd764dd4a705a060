/*
 * Encodes the body of a vehicle-related main-link message in the 2011 layout into a Netty buffer.
 * The constructor turns the incoming message body into a MainVehicleInfo through a JSON round
 * trip. toBody writes the plate, the color code and the sub-type, then stores the data object in
 * the module field and calls setModule. setModule writes the sub-body into a separate buffer, and
 * toBody prefixes it with its byte length; setModule reads the module field, so it works only
 * after toBody has set it. Each branch of setModule converts the data object to its own class the
 * same way, then writes fixed-width strings, numbers or length-prefixed text. setDriver and
 * setVideoAck each hold a layout that two sub-types share.
 */
package com.zw.eureka809.protocol.coder.encode.body;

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
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.TakePhotosAck;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.domain.t809.body.module.UpTravelAck;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.StringUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 车辆相关主链路消息(2011版)：车牌号21、车牌颜色1、子业务类型2、后续数据长度4、子业务数据体
 */
public class EnMainVehicleInfo extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnMainVehicleInfo.class);

    /**
     * Filled once in the constructor; it supplies the plate, color, sub-type, data object and, for
     * 0x1503, the source serial number.
     */
    private MainVehicleInfo mainVehicleInfo;

    /**
     * Set by toBody from the vehicle info's data just before setModule runs; setModule reads
     * nothing else for the sub-body.
     */
    private Object module;

    /**
     * Supplies the protocol type for the color mapping and the platform id that the 0x1201
     * registration body starts with.
     */
    private T809PlatformParam t809PlatformParam;

    public EnMainVehicleInfo(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // Serializing the body and parsing it back lets a map or any object with matching property
        // names become a MainVehicleInfo.
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" + JSON.toJSONString(t809Message));
    }

    @Override
    public ByteBuf toBody() {
        // An unpooled heap buffer grows as bytes are written, so the body size never has to be
        // worked out in advance.
        ByteBuf out = Unpooled.buffer();                                           //809消息体
        out.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        // The platform's color code is mapped to the protocol's code, and the mapping depends on
        // the configured protocol type; only one byte is written.
        out.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        // writeShort keeps the low 16 bits, so 0x1202 goes out as the bytes 0x12 0x02.
        out.writeShort(mainVehicleInfo.getDataType());
        this.module = mainVehicleInfo.getData();
        // The sub-body is built in its own buffer so the length written ahead of it is the byte
        // count actually sent, whatever dataLength the caller set.
        ByteBuf mb = Unpooled.buffer();
        this.setModule(mb);
        // A fresh buffer's writer index equals the number of bytes written into it; for 0x1207
        // that is two 8-byte times, so 16.
        out.writeInt(mb.writerIndex());
        out.writeBytes(mb);
        // The sub-body bytes are already copied into out, so the temporary buffer is released
        // here; out itself goes to the caller.
        ReferenceCountUtil.release(mb);
        return out;
    }

    private void setModule(ByteBuf out) {
        // 0x1205、0x1206、0x1208 无数据体; a null module or an unmatched type gives length 0.
        if (module == null) return;
        // Holds the GBK bytes of the text-carrying bodies (0x120B, 0x120D and 0x1402) so their
        // length can be written before them.
        byte[] bs = null;
        switch (mainVehicleInfo.getDataType()) {
            //上传车辆注册信息
            case 0x1201:
                // Every case converts module through JSON into the class for its sub-type.
                // Registration is laid out as fixed-width fields of 11, 11, 20, 7 and 12 bytes, 61
                // bytes in all.
                UpRegister register = JSON.parseObject(JSONObject.toJSONString(module), UpRegister.class);
                // The platform id comes from the platform settings, not from the registration
                // object.
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getProducerId(), 11));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalModelType(), 20));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalId(), 7));
                // The SIM code is first cut to 12 characters, then encoded as GBK at a fixed 12
                // bytes.
                out.writeBytes(CoderUtil.GBKStringToBytesByLen(StringUtil.getStringByLen(register.getTerminalSimcode(), 12), 12));
                break;
            //实时上传车辆定位信息
            case 0x1202:
                T809GpsInfo t809GpsInfo = JSON.parseObject(JSONObject.toJSONString(module), T809GpsInfo.class);
                // A single position, written by the shared helper in its 2011 layout.
                T809EnMsgUtils.setVesion2011Gps(t809GpsInfo.getGps(), out);
                break;
            //车辆定位信息自动补报
            case 0x1203:
                ReGpsInfo reGpsInfo = JSON.parseObject(JSONObject.toJSONString(module), ReGpsInfo.class);
                // The count is taken from the list that is written, so the two always agree.
                out.writeByte(reGpsInfo.getGpsList().size());
                // Each listed point is written in the same 2011 position layout as 0x1202, one
                // after another with no separator.
                for (VehicleGps gps : reGpsInfo.getGpsList()) {
                    T809EnMsgUtils.setVesion2011Gps(gps, out);
                }
                break;
            //申请交换指定车辆定位信息请求 / 补发车辆定位信息请求
            case 0x1207:
            case 0x1209:
                // Both sub-types share one 16-byte body: start time, then end time, each as an
                // 8-byte value.
                ExchangeVehicleReq exchangeVehicleReq = JSON.parseObject(JSONObject.toJSONString(module), ExchangeVehicleReq.class);
                out.writeLong(exchangeVehicleReq.getStartTime());
                out.writeLong(exchangeVehicleReq.getEndTime());
                break;
            //上报车辆驾驶员身份识别信息应答 / 主动上报驾驶员身份信息
            case 0x120A:
            case 0x120C:
                T809DriverInfo driverInfo = JSON.parseObject(JSONObject.toJSONString(module), T809DriverInfo.class);
                // Both driver sub-types use the same 276-byte layout.
                setDriver(driverInfo, out);
                break;
            //上报车辆电子运单应答 / 主动上报车辆电子运单信息
            case 0x120B:
            case 0x120D:
                ElectronicWaybill waybill = JSON.parseObject(JSONObject.toJSONString(module), ElectronicWaybill.class);
                // The waybill text is GBK-encoded, so its byte length is written ahead of it; a
                // text of 10 Chinese characters gives 20 bytes and length 20.
                bs = CoderUtil.GBKStringToBytes(waybill.getEwaybillInfo());
                out.writeInt(bs.length);
                out.writeBytes(bs);
                break;
            //报警督办应答 / 主动上报报警处理结果信息
            case 0x1401:
            case 0x1403:
                SupervisionAck supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                // A 4-byte serial and a 1-byte result, 5 bytes for both sub-types.
                out.writeInt(supervisionAck.getMsgSn());
                out.writeByte(supervisionAck.getResult());
                break;
            //上报报警信息
            case 0x1402:
                UpWarn warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                // Alarm report: source 1, type 2, time 8, info id 4, then a 4-byte length and the
                // GBK content, 19 bytes before the content.
                out.writeByte(warn.getWarnSrc());
                out.writeShort(warn.getWarnType());
                out.writeLong(warn.getWarnTime());
                out.writeInt(warn.getInfoId());
                bs = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                out.writeInt(bs.length);
                out.writeBytes(bs);
                break;
            //车辆单向监听应答 / 车辆应急接入监管平台应答
            case 0x1501:
            case 0x1505:
            //实时音视频停止应答 / 远程录像回放控制应答 / 远程录像下载完成通知应答
            case 0x1802:
            case 0x1A02:
            case 0x1B03:
                // These five answers carry nothing but a one-byte result.
                UpVehicleAck vehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                out.writeByte(vehicleAck.getResult());
                break;
            //车辆拍照应答
            case 0x1502:
                TakePhotosAck photosAck = JSON.parseObject(JSONObject.toJSONString(module), TakePhotosAck.class);
                // Flag 1, a 2011 position, lens 1, a 4-byte length field, size 1 and type 1, then
                // the photo bytes as given.
                out.writeByte(photosAck.getPhotoRspFlag());
                T809EnMsgUtils.setVesion2011Gps(photosAck.getGnssData(), out);
                out.writeByte(photosAck.getLensId());
                out.writeInt(photosAck.getPhotoLen());
                out.writeByte(photosAck.getSizeType());
                out.writeByte(photosAck.getType());
                out.writeBytes(photosAck.getPhoto());
                break;
            //下发车辆报文应答: the answered message's serial number comes from the vehicle info
            case 0x1503:
                // Only the result comes from the module; with the serial from the vehicle info the
                // body is 5 bytes.
                UpVehicleAck textAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                out.writeInt(mainVehicleInfo.getSourceMsgSn());
                out.writeByte(textAck.getResult());
                break;
            //上报车辆行驶记录应答
            case 0x1504:
                UpTravelAck travelAck = JSON.parseObject(JSONObject.toJSONString(module), UpTravelAck.class);
                out.writeByte(travelAck.getCommandType());
                // When there is no record data, a zero length is written with no bytes after it,
                // so the body is exactly 5 bytes.
                if (Objects.nonNull(travelAck.getTraveldataInfo())) {
                    out.writeInt(travelAck.getTraveldataInfo().length);
                    out.writeBytes(travelAck.getTraveldataInfo());
                } else {
                    out.writeInt(0);
                }
                break;
            //补报车辆静态信息应答
            case 0x1601:
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                // The static-info bytes are written as they are, with no length of their own; the
                // outer length written by toBody covers them.
                out.writeBytes(upInfo.getBytes());
                break;
            //实时音视频请求应答
            case 0x1801:
                RealVideoStartUpAck realVideoAck = JSON.parseObject(JSONObject.toJSONString(module), RealVideoStartUpAck.class);
                // Both video start answers share the 35-byte layout of setVideoAck.
                setVideoAck(realVideoAck.getResult(), realVideoAck.getServerIp(), realVideoAck.getServerPort(), out);
                break;
            //远程录像回放请求应答
            case 0x1A01:
                PlayBackMsgStartUpAck playBackAck = JSON.parseObject(JSONObject.toJSONString(module), PlayBackMsgStartUpAck.class);
                setVideoAck(playBackAck.getResult(), playBackAck.getServerIp(), playBackAck.getServerPort(), out);
                break;
            // Other sub-types leave the sub-body empty, so toBody writes a length of 0.
            default:
                break;
        }
    }

    /**
     * 驾驶员信息：姓名16、身份证号20、从业资格证40、发证机构200
     */
    private void setDriver(T809DriverInfo driverInfo, ByteBuf out) {
        // Every field is GBK-encoded at a fixed width, so the block is always 16 + 20 + 40 + 200 =
        // 276 bytes.
        out.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getDriverName(), 16));
        out.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getDriverId(), 20));
        out.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getLicence(), 40));
        out.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getOrgName(), 200));
    }

    /**
     * 音视频请求应答：结果1、服务器IP32、端口2，共35字节
     */
    private void setVideoAck(Integer result, String serverIp, Integer serverPort, ByteBuf out) {
        // The result goes out as one byte and the port as two; writeShort keeps the low 16 bits,
        // so port 8080 becomes 0x1F 0x90.
        out.writeByte(result);
        out.writeBytes(CoderUtil.GBKStringToBytesByLen(serverIp, 32));
        out.writeShort(serverPort);
    }
}
