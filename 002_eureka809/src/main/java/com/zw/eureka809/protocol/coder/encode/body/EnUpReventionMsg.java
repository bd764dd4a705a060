/*
 * Encodes the body of an upstream message that carries alarm attachment details for one vehicle.
 * The constructor turns the generic message body into a MainVehicleInfo through a JSON round trip.
 * toBody then writes the plate, a color byte and the data type. It hands the variable part to
 * setModule, which fills a scratch buffer so that its byte count can be written as a 4-byte length
 * ahead of it. Both handled data types end in heNanPrevenionMsgFileList, whose layout depends on
 * the platform's protocol type, and setModule reads the module field that toBody assigns just
 * before the call.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上报报警附件相关信息的协议
 */
public class EnUpReventionMsg extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpReventionMsg.class);

    /**
     * Filled once in the constructor and read by every encoding step; its data property supplies
     * the module.
     */
    private MainVehicleInfo mainVehicleInfo;

    /**
     * Raw data object of the current body, set by toBody right before setModule reads it; null
     * means an empty module.
     */
    private Object module;

    /**
     * Its protocol type picks the color mapping, whether the info id is written and whether each
     * file entry carries a format byte and an MD5 field.
     */
    private T809PlatformParam t809PlatformParam;

    public EnUpReventionMsg(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // Serializing and then reparsing converts whatever object the message body holds into
        // MainVehicleInfo by matching property names.
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        //密码不写入日志
        logger.debug("T809消息数据:" + JSON.toJSONString(t809Message,
                (ValueFilter) (object, name, value) -> "password".equals(name) ? "******" : value));
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf out = Unpooled.buffer(100);                                           //809消息体
        out.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        // The color byte follows the plate only when a plate number exists; with an empty or null
        // plate a 0 is written instead, so the field stays one byte wide.
        if (StringUtils.isNotEmpty(mainVehicleInfo.getVehicleNo())) {
            out.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        } else {
            //车牌号为空
            out.writeByte(0);
        }
        out.writeShort(mainVehicleInfo.getDataType());
        this.module = mainVehicleInfo.getData();
        // Module bytes go to a fresh buffer first because their length must be written before
        // them; the buffer starts empty, so its writer index equals the byte count, e.g. 0 when
        // module is null or the data type matches neither case.
        ByteBuf mb = Unpooled.buffer();
        this.setModule(mb);
        out.writeInt(mb.writerIndex());
        out.writeBytes(mb);
        // writeBytes has already copied mb and moved its reader index, so the temporary buffer can
        // be released here; only out goes back to the caller.
        ReferenceCountUtil.release(mb);
        return out;
    }

    private void setModule(ByteBuf out) {
        if (module == null) return;
        // Any data type other than the two below writes nothing, which leaves a zero-length
        // module.
        switch (mainVehicleInfo.getDataType()) {
            case 7169:
                WarnMsgFilelistAck warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
                // With protocol type 0x10 the BCD info id is left out and the file list starts at
                // once.
                if (t809PlatformParam.getProtocolType() != 0x10) {
                    out.writeBytes(CoderUtil.stringToBcd(warnMsgFilelistAck.getInfoId()));
                }
                heNanPrevenionMsgFileList(warnMsgFilelistAck, out);
                break;
            case 7170:
                WarnMsgFilelistAck warnMsgSnapShots = JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
                // The snapshot variant writes media info (a device number with length argument 7,
                // a BCD time and three single bytes) before the same file list, so getMediaInfo
                // must not be null here.
                out.writeBytes(CoderUtil.asciioPreBytesByLen(warnMsgSnapShots.getMediaInfo().getDeviceNumber(), 7));
                out.writeBytes(CoderUtil.stringToBcd(warnMsgSnapShots.getMediaInfo().getTime()));
                out.writeByte(warnMsgSnapShots.getMediaInfo().getSerialNumber());
                out.writeByte(warnMsgSnapShots.getMediaInfo().getCount());
                out.writeByte(warnMsgSnapShots.getMediaInfo().getReserve());
                heNanPrevenionMsgFileList(warnMsgSnapShots, out);
                break;
        }
    }

    /**
     * 河南版本的多媒体文件列表编码
     */
    private void heNanPrevenionMsgFileList(WarnMsgFilelistAck filelistAck, ByteBuf out) {
        byte[] server = CoderUtil.GBKStringToBytes(filelistAck.getServer());
        // Each string is GBK encoded and preceded by a one-byte length that keeps only the low 8
        // bits, so a string must stay within 255 bytes to be read back correctly.
        out.writeByte(server.length);
        out.writeBytes(server);
        out.writeShort(filelistAck.getPort());
        byte[] userName = CoderUtil.GBKStringToBytes(filelistAck.getUserName());
        out.writeByte(userName.length);
        out.writeBytes(userName);
        byte[] password = CoderUtil.GBKStringToBytes(filelistAck.getPassword());
        out.writeByte(password.length);
        out.writeBytes(password);

        // A null file list is encoded as a count of 0 with no entries, the same as an empty list.
        int fileCount = filelistAck.getFileInfos() == null ? 0 : filelistAck.getFileInfos().size();
        out.writeByte(fileCount);
        if (fileCount == 0) return;
        filelistAck.getFileInfos().stream().forEach(fileInfo -> {
            byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
            out.writeByte(fileName.length);
            out.writeBytes(fileName);
            out.writeByte(fileInfo.getFileType());
            //协议版本为3 又额外增加了两个字段
            if (t809PlatformParam.getProtocolType().equals(3)) {
                out.writeByte(fileInfo.getFileFormat());
                //md5,32字节
                out.writeBytes(CoderUtil.GBKStringToBytesByLen(fileInfo.getMd5(), 32));
            }
            out.writeInt(fileInfo.getFileSize());
            byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
            out.writeByte(fileUrl.length);
            out.writeBytes(fileUrl);
        });
    }

}
