/*
 * Decodes the alarm-related downlink body. The constructor reads a common header of data type and
 * length, then a plate number and colour prefix for protocol type 1011, and finally a
 * type-specific payload chosen by setMainModule. Every read consumes the buffer in sequence, so
 * each branch's call order is the wire layout and must not be reordered. The payload is stored as
 * the data of a MainModule19, which getMsgBody returns; an unrecognised data type leaves that data
 * null.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t808.adas.AlarmSign;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.MainModule19;
import com.zw.common.domain.t809.body.module.ReadyWarn;
import com.zw.common.domain.t809.body.module.SupervisionReq;
import com.zw.common.domain.t809.body.module.WarnMsgCheckReq;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistReq;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistReq_Sh;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsReq;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 报警相关消息 下行通信消息体 解码类
 */
public class DeDownWarnMsg implements T809DeCodeBody {
    MainModule19 mainModule = new MainModule19();
    /**
     * Set at the start of the constructor, before setMainModule runs, because the 37892 branch
     * chooses its layout from it.
     */
    Integer protocolType ;
    public DeDownWarnMsg(ByteBuf in,T809PlatformParam platformParam) {
        protocolType = platformParam.getProtocolType();
        mainModule.setDataType(CoderUtil.getShort(in));
        mainModule.setDataLength(CoderUtil.getInt(in));
        // Only protocol type 1011 carries the plate prefix; any other value goes straight to the
        // payload, so the same payload bytes sit at different offsets depending on the platform.
        switch (protocolType){
            case 1011:
                getVehicleNoAndColor(mainModule.getDataType(),in);
                break;
            default:
                break;
        }
        mainModule.setData(setMainModule(mainModule.getDataType(),in));
    }

    /**
     * Types 37889 and 37921 skip the prefix: 37889 reads no plate anywhere, and 37921 reads its
     * plate inside the payload after the info ID. Every other type, including unrecognised ones,
     * consumes the plate and one colour byte here.
     */
    private  void getVehicleNoAndColor(Integer dataType,ByteBuf in){
        switch (dataType){
            case 37889:
            case 37921:
                break;
            default:
                // 车牌
                mainModule.setVehicleNo(CoderUtil.getGbkOrAsciiStringBy(in,CoderUtil.VEHICLE_NO_LENGTH));
                // 车牌颜色
                mainModule.setVehicleColor(CoderUtil.getByte(in));

                break;
        }
    }

    /**
     * Picks the body structure from the data type and reads it field by field, returning the
     * populated object, or null when no case matches; types 37890 and 37891 share one layout.
     */
    private MainModule setMainModule(Integer dataType,ByteBuf in){
        WarnMsgFilelistReq warnMsgFilelistReq= new WarnMsgFilelistReq();
        switch (dataType){
            // 报警督办请求
            case 37889:
                // Fixed layout with no variable part: 11 + 8 + 2 + 4 + 8 + 1 + 16 + 20 + 32 = 102
                // bytes.
                SupervisionReq req = new SupervisionReq();
                //平台编号
                req.setPlatformId(CoderUtil.getGbkOrAsciiStringBy(in,11));
                //报警时间
                req.setWarnTime(CoderUtil.getLong(in));
                //报警来源 及 报警类型
                req.setDataType(CoderUtil.getShort(in));
                //报警编号
                req.setMsgSn(CoderUtil.getInt(in));
                //督办截止时间
                req.setSupervisionEndTime(CoderUtil.getLong(in));
                //监管平台督办级别
                req.setSupervisionLevel(CoderUtil.getByte(in));
                //督办人 用户名
                req.setSupervisor(CoderUtil.getGBKString(in,16));
                //督办人 联系电话
                req.setSupervisionTel(CoderUtil.getGBKString(in,20));
                //督办人 联系邮箱
                req.setSupervisionEmal(CoderUtil.getGBKString(in,32));
                return req;

            case 37890:
            case 37891:
                // The prompt text at the end is the only variable-length field of this layout.
                ReadyWarn readyWarn = new ReadyWarn();
                //平台编号
                readyWarn.setPlatformId(CoderUtil.getGbkOrAsciiStringBy(in,11));
                //报警类型
                readyWarn.setWarnType(CoderUtil.getShort(in));
                // 发生时间
                readyWarn.setWarnTime(CoderUtil.getLong(in));
                // 生效开始时间
                readyWarn.setStartTime(CoderUtil.getLong(in));
                // 生效结束时间
                readyWarn.setEndTime(CoderUtil.getLong(in));
                // 车牌 GBK
                readyWarn.setVehicleNo(CoderUtil.getGbkOrAsciiStringBy(in,CoderUtil.VEHICLE_NO_LENGTH));
                // 车牌颜色
                readyWarn.setVehicleColor(CoderUtil.getByte(in));
                // 被覆盖平台
                readyWarn.setCoverPlatformId(CoderUtil.getGbkOrAsciiStringBy(in,11));
                // Read as a 4-byte int between the covered-platform ID and the text length;
                // skipping it would shift the length and the content by four bytes.
                readyWarn.setDrvLineId(CoderUtil.getInt(in));
                // 提示内容
                readyWarn.setWarnLength(CoderUtil.getInt(in));
                // The declared length is clamped to what remains, e.g. a declared 300 with 120
                // bytes readable reads 120, and a negative value reads none.
                readyWarn.setWarnContent(CoderUtil.getGBKString(in,readableLength(in,readyWarn.getWarnLength())));
                return readyWarn;
            // 上传报警附件信息消息
            case 37892:
                AlarmSign alarmSign = new AlarmSign();
                // Protocol type 1011 sends only a 40-byte alarm ID here, and every other type
                // sends the full alarm sign. Both inner branches return, so control never falls
                // into the 37893 case below.
                switch (protocolType){
                    // 上海  本市平台使用
                    case 1011:
                        //信息ID
                        alarmSign.setAlarmId(CoderUtil.getGbkOrAsciiStringBy(in,40));
                        warnMsgFilelistReq.setAlarmSign(alarmSign);
                        return warnMsgFilelistReq;
                    // The default layout is 10 + 2 + 6 + 1 + 1 + 1 = 21 bytes, with the time taken
                    // as 6 BCD bytes.
                    default:
                        // 报警编号
                        alarmSign.setId(CoderUtil.getASCIIString(in, 10));
                        //报警预处理类型
                        alarmSign.setAlarmType(CoderUtil.getShort(in));
                        //时间
                        alarmSign.setTime(CoderUtil.getBCDDate(in, 6));
                        //本条记录对应的报警附件信息被分为多个数据包后的总包数
                        alarmSign.setCount(CoderUtil.getByte(in));
                        //本条记录对应的数据包如果因网络原因需要重新补发多个数据包，则此字段为该包被补发的顺序号，否则为0
                        alarmSign.setSerialNumber(CoderUtil.getByte(in));
                        //预留位
                        alarmSign.setReserve(CoderUtil.getByte(in));
                        warnMsgFilelistReq.setAlarmSign(alarmSign);
                        return warnMsgFilelistReq;
                }

                // 人工确认报警消息
            case 37893:
                WarnMsgCheckReq warnMsgCheckReq =  new WarnMsgCheckReq();
                // 报警类型
                warnMsgCheckReq.setWarnType(CoderUtil.getShort(in));
                // 发生时间
                warnMsgCheckReq.setWarnTime(CoderUtil.getLong(in));
                return warnMsgCheckReq;
                // 请求报警消息统计
            case 37894:
                // The statistics request is only a start and an end time, read as two longs.
                WarnMsgStaticsReq warnMsgStaticsReq = new WarnMsgStaticsReq();
                //开始时间
                warnMsgStaticsReq.setStartTime(CoderUtil.getLong(in));
                //结束时间
                warnMsgStaticsReq.setEndTime(CoderUtil.getLong(in));
                return warnMsgStaticsReq;
            // 报警文件列表上报请求
            case 37921:
                // 上海  本市平台使用
                WarnMsgFilelistReq_Sh reqSh = new WarnMsgFilelistReq_Sh();
                //信息ID
                reqSh.setInfoId(CoderUtil.getInt(in).toString());
                //车牌
                reqSh.setVehicleNo(CoderUtil.getGBKString(in,CoderUtil.VEHICLE_NO_LENGTH));
                //车牌颜色
                reqSh.setVehicleColor(CoderUtil.getByte(in));
                // The info ID arrives as an int and is stored as its decimal string, e.g. 1024
                // becomes "1024"; this plate uses getGBKString, not the GBK-or-ASCII reader used
                // elsewhere.
                return reqSh;

            default:
                // Nothing more is read for an unknown type, so any remaining bytes stay in the
                // buffer.
                return null;
        }

    }

    /**
     * Clamps a declared length to the range from zero to the bytes still readable, so a
     * variable-length read never asks for more than the buffer holds.
     */
    private static int readableLength(ByteBuf in, long length) {
        return (int) Math.max(0L, Math.min(length, in.readableBytes()));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return mainModule;
    }
}
