/*
 * Decodes the information-exchange downlink body. The constructor reads the data type and length,
 * then getData reads the type-specific fields in wire order and stores them as a JSONObject on the
 * ExchangeInfo that getMsgBody returns. Each request object is serialised with fastjson and parsed
 * back, so the stored data is a generic key-value map rather than the typed object. A data type
 * outside the handled cases yields null data.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.EnterpriseHandleReq;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyReq;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatFormReqMsg;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 信息交互消息  下行通信消息  消息体解码器
 */
public class DeExchange19 implements T809DeCodeBody {

    /**
     * The constructor fills the header first, because getData switches on the data type already
     * stored here.
     */
    private ExchangeInfo info = new ExchangeInfo();

    public DeExchange19(ByteBuf in) {
        info.setDataType(CoderUtil.getShort(in));
        info.setDataLength(CoderUtil.getInt(in));
        info.setData(getData(in));
    }
    /**
     * The four PlatFormReqMsg cases reuse msg and differ only in which fields they read. Their
     * fixed prefixes are 30 bytes for 37633, 29 for 37634, 22 for 37648 and 38 for 37649.
     */
    private JSONObject getData(ByteBuf in){
        PlatFormReqMsg msg =null;
        switch (info.getDataType()){
            // 平台查岗请求
            case 37633:
                msg = new PlatFormReqMsg();
                // 查岗对象类型
                msg.setObjectType(CoderUtil.getByte(in));
                //查岗对象ID
                msg.setObjectId(CoderUtil.getGBKString(in,20));
                //结果上报结束时间
                msg.setAnswerTime(CoderUtil.getByte(in));
                //信息ID
                msg.setInfoId(CoderUtil.getInt(in));
                //信息长度
                msg.setInfoLength(CoderUtil.getInt(in));
                //信息内容
                msg.setInfoContent(CoderUtil.getGBKString(in,readableLength(in,msg.getInfoLength())));
                // The string round trip gives a JSONObject whose keys are the properties fastjson
                // finds on the request object.
                return JSON.parseObject(JSONObject.toJSONString(msg));
                // 下发平台间报警督办请求
            case 37634:
                // The layout matches 37633 without the answer-time byte, so the info ID starts one
                // byte earlier.
                msg = new PlatFormReqMsg();
                //督办对象类型
                msg.setObjectType(CoderUtil.getByte(in));
                //督办对象ID
                msg.setObjectId(CoderUtil.getGBKString(in,20));
                //信息ID
                msg.setInfoId(CoderUtil.getInt(in));
                //信息长度
                msg.setInfoLength(CoderUtil.getInt(in));
                //信息内容
                msg.setInfoContent(CoderUtil.getGBKString(in,readableLength(in,msg.getInfoLength())));
                return JSON.parseObject(JSONObject.toJSONString(msg));

            // 37648 stops after the answer-time byte: no info ID, length or content is read.
            case 37648:
                msg = new PlatFormReqMsg();
                //查岗对象类型
                msg.setObjectType(CoderUtil.getByte(in));
                //查岗对象ID
                msg.setObjectId(CoderUtil.getGBKString(in,20));
                //结果上报结束时间
                msg.setAnswerTime(CoderUtil.getByte(in));
                return JSON.parseObject(JSONObject.toJSONString(msg));

            // 37649 extends the 37648 layout with an 8-byte start time and an 8-byte end time.
            case 37649:
                msg = new PlatFormReqMsg();
                //查岗对象类型
                msg.setObjectType(CoderUtil.getByte(in));
                //查岗对象ID
                msg.setObjectId(CoderUtil.getGBKString(in,20));
                //结果上报结束时间
                msg.setAnswerTime(CoderUtil.getByte(in));
                //开始时间
                msg.setStartTime(CoderUtil.getLong(in));
                //结束时间
                msg.setEndTime(CoderUtil.getLong(in));
                return JSON.parseObject(JSONObject.toJSONString(msg));

                // 平台间报文重传请求
            case 37635:
                // This layout is fixed at 19 bytes: 2 + 1 + 4 + 4 + 8, as EnExchange19 writes it.
                PlatformMsgRetran platformMsgRetran = new PlatformMsgRetran();
                //补传信息类型
                platformMsgRetran.setRetranDataType(CoderUtil.getShort(in));
                //总包数
                platformMsgRetran.setSerialTotal(CoderUtil.getByte(in));
                //总包开始包号
                platformMsgRetran.setStartSerial(CoderUtil.getInt(in));
                //总包结束包号
                platformMsgRetran.setEndSerial(CoderUtil.getInt(in));
                //操作时间
                platformMsgRetran.setTime(CoderUtil.getLong(in));
                // The retransmission request carries no free text, so no length-clamped read is
                // needed.
                return JSON.parseObject(JSONObject.toJSONString(platformMsgRetran));

            // 企业值班请求
            case 37637:
                // Two fixed 55-byte GBK fields precede the info ID and length, so the content
                // starts 118 bytes into this payload.
                EnterpriseOnDutyReq enterpriseOnDutyReq = new EnterpriseOnDutyReq();
                //企业名称
                enterpriseOnDutyReq.setEnterprise(CoderUtil.getGBKString(in,55));
                //值班人
                enterpriseOnDutyReq.setGangman(CoderUtil.getGBKString(in,55));

                //信息ID
                enterpriseOnDutyReq.setInfoId(CoderUtil.getInt(in));
                //信息长度
                enterpriseOnDutyReq.setInfoLength(CoderUtil.getInt(in));
                //信息内容
                enterpriseOnDutyReq.setInfoContent(CoderUtil.getGBKString(in,readableLength(in,enterpriseOnDutyReq.getInfoLength())));

                return JSON.parseObject(JSONObject.toJSONString(enterpriseOnDutyReq));
            // 企业处理请求
            case 37638:
                // The fixed part is 55 + 55 + 20 + 36 + 8 + 1 + 4 + 4 = 183 bytes before the
                // variable content, whose length is clamped like the other text fields.
                EnterpriseHandleReq enterpriseHandleReq = new EnterpriseHandleReq();
                //使用企业
                enterpriseHandleReq.setEnterprise(CoderUtil.getGBKString(in,55));
                //处理人
                enterpriseHandleReq.setGangman(CoderUtil.getGBKString(in,55));
                //联系方式
                enterpriseHandleReq.setTel(CoderUtil.getGBKString(in,20));
                //电子联系方式
                enterpriseHandleReq.setEmail(CoderUtil.getGBKString(in,36));
                //预计处理完成时间
                enterpriseHandleReq.setDeadTime(CoderUtil.getLong(in));
                //评估报警等级
                enterpriseHandleReq.setLevel(CoderUtil.getByte(in));

                //信息ID
                enterpriseHandleReq.setInfoId(CoderUtil.getInt(in));
                //信息长度
                enterpriseHandleReq.setInfoLength(CoderUtil.getInt(in));
                //信息内容
                enterpriseHandleReq.setInfoContent(CoderUtil.getGBKString(in,readableLength(in,enterpriseHandleReq.getInfoLength())));
                return JSON.parseObject(JSONObject.toJSONString(enterpriseHandleReq));
        }
        // This is reached only for data types without a case; nothing more is read, and data stays
        // null.
        return null;
    }

    /**
     * Bounds a declared length to between zero and the readable bytes, e.g. a declared 500 with 80
     * bytes left reads 80, and a negative declaration reads none.
     */
    private static int readableLength(ByteBuf in, long length) {
        return (int) Math.max(0L, Math.min(length, in.readableBytes()));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return info;
    }
}
