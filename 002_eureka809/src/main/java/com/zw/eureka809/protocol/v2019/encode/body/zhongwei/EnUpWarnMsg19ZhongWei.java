/*
 * Builds the body of an upward T809 message whose layout is chosen by a numeric data type. The
 * constructor turns the message body into a MainVehicleInfo. toBody writes the 2-byte data type,
 * then a 4-byte length, then a payload built in a scratch buffer. For some types the payload opens
 * with the GBK vehicle number and a color byte; setModule then appends the fields of the
 * type-specific module object. toBody must store the module field before setModule reads it. Netty
 * buffers are big-endian by default, so multi-byte values go out in that order.
 */
package com.zw.eureka809.protocol.v2019.encode.body.zhongwei;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.UrgeTodoReqInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

/**
 * Each instance holds one parsed message body, and toBody builds its output only from this
 * instance's fields.
 */
public class EnUpWarnMsg19ZhongWei extends T809EnCodeMsg {

    /**
     * Parsed once in the constructor. Its data type picks both the vehicle prefix and the module
     * layout. It also supplies the vehicle number and color, and for 5124 to 5126 the source type
     * and serial.
     */
    private MainVehicleInfo mainVehicleInfo;

    /**
     * Set from mainVehicleInfo in toBody and null before that call. A null value makes setModule
     * write nothing, so the payload holds at most the vehicle prefix.
     */
    private Object module;

    /**
     * Supplies the protocol type used to map vehicle colors, and the platform identifiers written
     * as 11-length fields for 5122, 5123 and 5139.
     */
    private T809PlatformParam platform;

    public EnUpWarnMsg19ZhongWei(T809Message message, T809Manager t809Manager, T809PlatformParam platform) {
        super(message.getMsgHead(), t809Manager);
        this.platform = platform;
        // Round-trips the body through JSON so any body object with matching property names maps
        // onto MainVehicleInfo, whatever its runtime class.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // The data type sits ahead of the length field, so it is not counted in that length.
        body.writeShort(mainVehicleInfo.getDataType());
        // Must happen before setModule, which reads this field rather than taking a parameter.
        module = mainVehicleInfo.getData();

        // The payload goes into its own buffer first so its size is known before the length prefix
        // is written.
        ByteBuf buf = Unpooled.buffer();
        // Only these five types get the vehicle number and color here. 5122, 5123 and 5153 write
        // those fields themselves inside setModule, at their own offsets.
        switch (mainVehicleInfo.getDataType()) {
            //车辆有关的主信息
            case 5124:
            case 5125:
            case 5126:
            case 5128:
            case 5138: {
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), CoderUtil.VEHICLE_NO_LENGTH));
                buf.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                        mainVehicleInfo.getVehicleColor()));
            }
            break;
        }

        //报警信息
        setModule(buf);
        // A new buffer starts at index 0, so writerIndex equals the payload size. For 5137 that is
        // 2+4+1 = 7 bytes, giving a 2+4+7 = 13-byte body.
        body.writeInt(buf.writerIndex());
        body.writeBytes(buf);
        // The payload has been copied into body, so the scratch buffer is released. The returned
        // body belongs to the caller.
        ReferenceCountUtil.release(buf);

        return body;
    }

    private void setModule(ByteBuf body) {
        if (module == null) {
            return;
        }
        SupervisionAck supervisionAck = null;
        byte[] bs = null;
        try {
            // A type with no case here adds nothing, so an unlisted type yields a body of 2-byte
            // type plus a 4-byte zero length.
            switch (mainVehicleInfo.getDataType()) {
                // Each case turns the untyped module into its own class by a JSON round trip.
                // Layout here: serial 4, source type 2, source serial 4, result 1, so 11 bytes.
                case 5121: {
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                    body.writeInt(supervisionAck.getMsgSn());
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                }
                break;

                case 5122: {
                    UpWarn warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                    // Platform identifier requested at length 11. After it come the alarm type
                    // (short) and three 8-byte times.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.uniqueIdent(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), CoderUtil.VEHICLE_NO_LENGTH));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                    // A missing line id is sent as 0 rather than failing on unboxing.
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                    // The content text is GBK-encoded and written with a 4-byte length in front.
                    bs = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(bs.length);
                    body.writeBytes(bs);
                }
                break;
                case 5123: {
                    UpWarn warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), CoderUtil.VEHICLE_NO_LENGTH));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                    // The same platform id is written twice, before and after the alarm type and
                    // times.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                    bs = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(bs.length);
                    body.writeBytes(bs);
                }
                break;
                case 5125: {
                    UpWarn warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                    // Source type and serial come from mainVehicleInfo, not from the module. The
                    // platform ids here come from the module.
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                    bs = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(bs.length);
                    body.writeBytes(bs);
                }
                break;
                case 5124: {
                    WarnMsgFilelistAck warnMsgFilelistAck =
                            JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warnMsgFilelistAck.getInfoId(), 40));
                    // A null file list counts as zero, and the loop below is skipped.
                    int fileCount = warnMsgFilelistAck.getFileInfos() == null ? 0 : warnMsgFilelistAck.getFileInfos().size();
                    // writeByte keeps only the low 8 bits, so this count field holds 0 to 255.
                    body.writeByte(fileCount);
                    if (fileCount > 0) {
                        warnMsgFilelistAck.getFileInfos().stream().forEach(fileInfo -> {
                            byte[] fileNameBytes = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                            // File name and URL lengths are one byte each in this type. 5153 uses
                            // two-byte lengths.
                            body.writeByte(fileNameBytes.length);
                            body.writeBytes(fileNameBytes);
                            body.writeByte(fileInfo.getFileType());
                            body.writeInt(fileInfo.getFileSize());
                            byte[] fileUrlBytes = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                            body.writeByte(fileUrlBytes.length);
                            body.writeBytes(fileUrlBytes);
                        });
                    }
                }
                break;
                case 5126: {
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    WarnMsgStaticsAck warnMsgStaticsAck =
                            JSON.parseObject(JSONObject.toJSONString(module), WarnMsgStaticsAck.class);
                    // The statistics count is a 2-byte field. Each entry adds a 2-byte alarm type
                    // and a 4-byte value, so three entries take 2+3*6 = 20 bytes.
                    Integer ackCount = warnMsgStaticsAck.getList() == null ? 0 :
                            warnMsgStaticsAck.getList().size();
                    body.writeShort(ackCount);
                    if (ackCount > 0) {
                        warnMsgStaticsAck.getList().stream().forEach(staticsInfo -> {
                            body.writeShort(staticsInfo.getWarnType());
                            body.writeInt(staticsInfo.getStatics());
                        });
                    }
                }
                break;
                case 5128: {
                    //人脸判别结果
                    FaceCheckAuto faceCheckAuto = JSON.parseObject(JSONObject.toJSONString(module), FaceCheckAuto.class);
                    body.writeByte(faceCheckAuto.getResult());
                    body.writeByte(faceCheckAuto.getThreshold());
                    body.writeShort(faceCheckAuto.getSimilarity());
                    body.writeByte(faceCheckAuto.getCompareType());
                    // Position bytes are written raw with no length prefix, so the receiver relies
                    // on their fixed size.
                    body.writeBytes(faceCheckAuto.getPosition());
                    body.writeByte(faceCheckAuto.getPhotoType());
                    // Photo bytes follow only for results 0 or 1. Any other result writes a zero
                    // length and no photo.
                    if (faceCheckAuto.getResult().equals(0) || faceCheckAuto.getResult().equals(1)) {
                        body.writeInt(faceCheckAuto.getPhoto().length);
                        body.writeBytes(faceCheckAuto.getPhoto());
                    } else {
                        body.writeInt(0);
                    }
                }
                break;
                case 5137: {
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                }
                break;
                case 5138: {
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                    // After the ack fields come the method byte and then operator and company,
                    // each GBK with a one-byte length. Last is the alarm id at length 40.
                    body.writeByte(supervisionAck.getMethod());
                    byte[] ops = CoderUtil.GBKStringToBytes(supervisionAck.getOperator());
                    body.writeByte(ops.length);
                    body.writeBytes(ops);
                    ops = CoderUtil.GBKStringToBytes(supervisionAck.getCompany());
                    body.writeByte(ops.length);
                    body.writeBytes(ops);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(supervisionAck.getAlarmId(), 40));
                }
                break;
                case 5139: {
                    UrgeTodoReqInfo urgeTodoReqInfo =
                            JSON.parseObject(JSONObject.toJSONString(module), UrgeTodoReqInfo.class);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.uniqueIdent(), 11));
                    // Layout: platform id 11, alarm time 8, source type 2, source serial 4,
                    // deadline 8, level 1, then name 16, phone 20 and email 32 at requested
                    // lengths.
                    body.writeLong(urgeTodoReqInfo.getWranTime());
                    body.writeShort(urgeTodoReqInfo.getSourceDataType());
                    body.writeInt(urgeTodoReqInfo.getSourceMsgSn());
                    body.writeLong(urgeTodoReqInfo.getSupervisiorEndTime());
                    body.writeByte(urgeTodoReqInfo.getSupervisiorLevel());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisior(), 16));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorTel(), 20));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorEmail(), 32));
                }
                break;
                case 5153: {
                    WarnMsgFilelistAck warnMsgFilelistAck =
                            JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
                    // This type writes the vehicle prefix here because toBody does not add it for
                    // 5153.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), CoderUtil.VEHICLE_NO_LENGTH));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                    // The info id string is parsed as a decimal int. A non-numeric id throws
                    // NumberFormatException, which leaves toBody before anything is returned.
                    body.writeInt(Integer.valueOf(warnMsgFilelistAck.getInfoId()));
                    body.writeByte(warnMsgFilelistAck.getServerType());
                    int fileCount = warnMsgFilelistAck.getFileInfos() == null ? 0 :
                            warnMsgFilelistAck.getFileInfos().size();
                    body.writeByte(fileCount);
                    if (fileCount > 0) {
                        warnMsgFilelistAck.getFileInfos().stream().forEach(fileInfo -> {
                            byte[] fileNameBytes = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                            body.writeShort(fileNameBytes.length);
                            body.writeBytes(fileNameBytes);
                            body.writeByte(fileInfo.getFileType());
                            body.writeInt(fileInfo.getFileSize());
                            byte[] fileUrlBytes = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                            body.writeShort(fileUrlBytes.length);
                            body.writeBytes(fileUrlBytes);
                        });
                    }
                }
                break;
            }
        } finally {
            if (bs != null) {
                ReferenceCountUtil.release(bs);
            }
        }
    }


}
