/*
 * Decodes the body of a 2011 slave-link vehicle message in one pass during construction: the
 * common head first, then a data module chosen by the sub-business type. The type is tried in
 * order against the video readers, the one-way supervision readers and this class's own switch.
 * Every reader consumes bytes in field order, so the call order must match the wire layout. The
 * public static readers keep no state; they work only on the buffer they are given.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.ReadyWarn;
import com.zw.common.domain.t809.body.module.RealVideoStartUp;
import com.zw.common.domain.t809.body.module.SupervisionReq;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.VehicleCtrlReq;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.domain.t809.body.module.VideoInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 从链路车辆相关消息(2011版)解码：车牌号21、车牌颜色1、子业务类型2、后续数据长度4，再按子业务类型解数据体
 */
public class DeBranchVehicleInfo implements T809DeCodeBody {

    private BranchVehicleInfo vehicleInfo;

    /**
     * getHead must run first: setModule picks its reader from the data type the head reads, and
     * expects the buffer to be past the 28 head bytes (21 + 1 + 2 + 4).
     */
    public DeBranchVehicleInfo(ByteBuf in, T809PlatformParam platformParam) {
        vehicleInfo = getHead(in, platformParam);
        setModule(in);
    }

    /**
     * 车牌号21、车牌颜色1、子业务类型2、后续数据长度4(2011、2019共用)
     */
    public static BranchVehicleInfo getHead(ByteBuf in, T809PlatformParam platformParam) {
        BranchVehicleInfo vehicleInfo = new BranchVehicleInfo();
        vehicleInfo.setVehicleNo(CoderUtil.getGBKString(in, CoderUtil.VEHICLE_NO_LENGTH));
        // 8bit uint
        int color = CoderUtil.getByte(in);
        // The stored color is not the raw byte; it is mapped through the platform's protocol type,
        // so the same byte may yield different colors for different protocol types.
        vehicleInfo.setVehicleColor(VehicleColorUtil.t809ColorToPlatColor(platformParam.getProtocolType(), color));
        vehicleInfo.setDataType(CoderUtil.getShort(in));
        // getInt reads a signed int, so a declared length above 2147483647 arrives negative, and
        // readableLength then treats it as 0.
        vehicleInfo.setDataLength(CoderUtil.getInt(in));
        return vehicleInfo;
    }

    /**
     * 设置数据体
     */
    private void setModule(ByteBuf in) {
        // getVideoModule reads nothing when the type is not one of its own, so the buffer is still
        // at the body start when getCtrlModule tries it.
        Object module = getVideoModule(vehicleInfo.getDataType(), in);
        if (module == null) {
            module = getCtrlModule(vehicleInfo.getDataType(), in);
        }
        // A non-null module means a shared reader matched and has already consumed its fields, so
        // the local switch must not read again.
        if (module != null) {
            vehicleInfo.setData(module);
            return;
        }
        switch (vehicleInfo.getDataType()) {
            //交换车辆定位信息
            case 0x9202:
                T809GpsInfo gpsInfo = new T809GpsInfo();
                // Exactly one 36-byte position is read; any bytes after it are left unread.
                gpsInfo.setGps(getGps(in));
                vehicleInfo.setData(gpsInfo);
                break;
            //车辆定位信息交换补发
            case 0x9203:
                ReGpsInfo reGpsInfo = new ReGpsInfo();
                // The count is one unsigned byte, so at most 255 positions. Each position reads 36
                // bytes, and a count larger than the data left makes readBytes throw
                // IndexOutOfBoundsException.
                int gnssCnt = CoderUtil.getByte(in);
                for (int i = 0; i < gnssCnt; i++) {
                    reGpsInfo.addVehicleGps(getGps(in));
                }
                vehicleInfo.setData(reGpsInfo);
                break;
            //交换车辆静态信息 / 补报车辆静态信息请求
            case 0x9204:
            case 0x9601:
                // Both types take the whole declared length as text, clipped to the bytes left in
                // the buffer.
                vehicleInfo.setData(getUpInfo(vehicleInfo.getDataLength(), in));
                break;
            //启动、结束车辆定位信息交换应答 / 申请交换指定车辆定位信息应答
            case 0x9207:
            case 0x9208:
            case 0x9209:
                ExchangeVehicleAck vehicleAck = new ExchangeVehicleAck();
                // Only the one-byte result is read for all three answer types.
                vehicleAck.setResult(CoderUtil.getByte(in));
                vehicleInfo.setData(vehicleAck);
                break;
            //报警督办请求
            case 0x9401:
                SupervisionReq req = new SupervisionReq();
                req.setWarnSrc(CoderUtil.getByte(in));
                // The warn type goes to dataType and the supervision id to msgSn, as in the 2019
                // decoder.
                req.setDataType(CoderUtil.getShort(in));
                req.setWarnTime(CoderUtil.getLong(in));
                req.setMsgSn(CoderUtil.getInt(in));
                req.setSupervisionEndTime(CoderUtil.getLong(in));
                req.setSupervisionLevel(CoderUtil.getByte(in));
                req.setSupervisor(CoderUtil.getGBKString(in, 16));
                req.setSupervisionTel(CoderUtil.getGBKString(in, 20));
                req.setSupervisionEmal(CoderUtil.getGBKString(in, 32));
                vehicleInfo.setData(req);
                break;
            //报警预警 / 实时交换报警信息
            case 0x9402:
            case 0x9403:
                ReadyWarn readyWarn = new ReadyWarn();
                readyWarn.setWarnSrc(CoderUtil.getByte(in));
                readyWarn.setWarnType(CoderUtil.getShort(in));
                readyWarn.setWarnTime(CoderUtil.getLong(in));
                readyWarn.setWarnLength(CoderUtil.getInt(in));
                // The content length is clipped before reading, e.g. a declared length of 100 with
                // 40 bytes left reads 40.
                readyWarn.setWarnContent(CoderUtil.getGBKString(in, readableLength(in, readyWarn.getWarnLength())));
                vehicleInfo.setData(readyWarn);
                break;
            // An unknown type gets an empty module and its declared bytes are skipped.
            default:
                // Skipping the declared length, clipped to what is readable, moves the buffer past
                // the unknown body; a negative length skips nothing.
                in.skipBytes(readableLength(in, vehicleInfo.getDataLength()));
                // An empty MainModule rather than null, so getMsgBody always carries a data
                // object.
                vehicleInfo.setData(new MainModule());
                break;
        }
    }

    /**
     * JT/T 1078 的音视频下行数据体(2011、2019共用)，不是音视频子业务类型时返回null
     */
    public static MainModule getVideoModule(int dataType, ByteBuf in) {
        switch (dataType) {
            //实时音视频请求
            case 0x9801: {
                RealVideoStartUp startUp = new RealVideoStartUp();
                startUp.setChannelId(CoderUtil.getByte(in));
                startUp.setAvitemType(CoderUtil.getByte(in));
                startUp.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
                // The position is kept as its raw 36 bytes and is not decoded here.
                startUp.setGnssData(getBytes(in, 36));
                return startUp;
            }
            //主动请求停止实时音视频传输
            case 0x9802: {
                RealVideoStartUp startUp = new RealVideoStartUp();
                startUp.setChannelId(CoderUtil.getByte(in));
                startUp.setAvitemType(CoderUtil.getByte(in));
                return startUp;
            }
            //查询音视频资源目录请求 / 远程录像下载请求
            case 0x9901:
            case 0x9902:
            case 0x9B01: {
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setChannelId(CoderUtil.getByte(in));
                videoInfo.setStartTime(CoderUtil.getLong(in));
                videoInfo.setEndTime(CoderUtil.getLong(in));
                videoInfo.setAlarmType(CoderUtil.getLong(in));
                videoInfo.setAvitemType(CoderUtil.getByte(in));
                videoInfo.setStreamType(CoderUtil.getByte(in));
                videoInfo.setMemType(CoderUtil.getByte(in));
                // 0x9B01 may carry the authorize code and the position after these fields.
                if (dataType == 0x9B01 && in.readableBytes() >= 64 + 36) {
                    videoInfo.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
                    videoInfo.setGnssData(getBytes(in, 36));
                }
                return videoInfo;
            }
            //远程录像回放请求
            case 0x9A01: {
                // 0x9A01 orders its fields differently: the three type bytes come before the two
                // times, and no alarm type is read.
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setChannelId(CoderUtil.getByte(in));
                videoInfo.setAvitemType(CoderUtil.getByte(in));
                videoInfo.setStreamType(CoderUtil.getByte(in));
                videoInfo.setMemType(CoderUtil.getByte(in));
                videoInfo.setStartTime(CoderUtil.getLong(in));
                videoInfo.setEndTime(CoderUtil.getLong(in));
                videoInfo.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
                videoInfo.setGnssData(getBytes(in, 36));
                return videoInfo;
            }
            default:
                return null;
        }
    }

    /**
     * 车辆单向监管请求数据体(2011、2019共用)，不是 0x9501 至 0x9505 时返回null
     */
    public static MainModule getCtrlModule(int dataType, ByteBuf in) {
        // The request is built before the switch; for a type that does not match, it is discarded
        // and nothing is read.
        VehicleCtrlReq req = new VehicleCtrlReq();
        switch (dataType) {
            //车辆单向监听请求
            case 0x9501:
                req.setMonitorTel(CoderUtil.getGBKString(in, 20));
                return req;
            //车辆拍照请求
            case 0x9502:
                req.setLensId(CoderUtil.getByte(in));
                req.setSizeType(CoderUtil.getByte(in));
                return req;
            //下发车辆报文请求
            case 0x9503:
                req.setMsgSequence(CoderUtil.getInt(in));
                req.setMsgPriority(CoderUtil.getByte(in));
                // The length int is read as an argument, after sequence and priority, and is
                // clipped to the readable bytes before the text is read.
                req.setMsgContent(CoderUtil.getGBKString(in, readableLength(in, CoderUtil.getInt(in))));
                return req;
            //上报车辆行驶记录请求
            case 0x9504:
                req.setCommandType(CoderUtil.getByte(in));
                return req;
            //车辆应急接入监管平台请求
            case 0x9505:
                req.setAuthenticationCode(CoderUtil.getGBKString(in, 10));
                req.setAccessPointName(CoderUtil.getGBKString(in, 20));
                req.setUserName(CoderUtil.getGBKString(in, 49));
                req.setPassword(CoderUtil.getGBKString(in, 22));
                req.setServerIp(CoderUtil.getGBKString(in, 32));
                req.setTcpPort(CoderUtil.getShort(in));
                req.setUdpPort(CoderUtil.getShort(in));
                req.setEndTime(CoderUtil.getLong(in));
                return req;
            default:
                return null;
        }
    }

    /**
     * 车辆静态信息：数据长度内的GBK文本
     */
    public static UpInfo getUpInfo(Integer dataLength, ByteBuf in) {
        UpInfo upInfo = new UpInfo();
        // The text covers the declared length, e.g. a declared 300 with 250 bytes left reads 250,
        // and GBK trims zero padding at both ends.
        upInfo.setContent(CoderUtil.getGBKString(in, readableLength(in, dataLength)));
        return upInfo;
    }

    /**
     * 2011版GNSS_DATA，36字节
     */
    private VehicleGps getGps(ByteBuf in) {
        VehicleGps gps = new VehicleGps();
        gps.setExcrypt(CoderUtil.getByte(in));
        gps.setDay(CoderUtil.getByte(in));
        gps.setMonth(CoderUtil.getByte(in));
        gps.setYear(CoderUtil.getShort(in));
        gps.setHour(CoderUtil.getByte(in));
        gps.setMinute(CoderUtil.getByte(in));
        gps.setSecond(CoderUtil.getByte(in));
        // Longitude and latitude are kept as doubles of the raw signed ints, with no scaling
        // applied.
        gps.setLon(CoderUtil.getInt(in).doubleValue());
        gps.setLat(CoderUtil.getInt(in).doubleValue());
        gps.setVec1(CoderUtil.getShort(in));
        gps.setVec2(CoderUtil.getShort(in));
        // 里程、状态、报警为32位无符号数
        gps.setVec3(CoderUtil.getInt(in) & 0xFFFFFFFFL);
        gps.setDirection(CoderUtil.getShort(in));
        gps.setAltitude(CoderUtil.getShort(in));
        gps.setState(CoderUtil.getInt(in) & 0xFFFFFFFFL);
        gps.setAlarm(CoderUtil.getInt(in) & 0xFFFFFFFFL);
        return gps;
    }

    /**
     * Throws IndexOutOfBoundsException when fewer than length bytes remain.
     */
    private static byte[] getBytes(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return bytes;
    }

    /**
     * Keeps the length within 0 and the readable byte count, so a bad length never reads past the
     * body.
     */
    public static int readableLength(ByteBuf in, long length) {
        // E.g. a length of 500 with 120 readable gives 120, and a length of -5 gives 0. Taking a
        // long lets the bound accept values beyond int range; the int cast cannot overflow because
        // the result never exceeds readableBytes.
        return (int) Math.max(0L, Math.min(length, in.readableBytes()));
    }

    @Override
    public T809MsgBody getMsgBody() {
        // Built in full by the constructor, so this only returns it.
        return vehicleInfo;
    }
}
