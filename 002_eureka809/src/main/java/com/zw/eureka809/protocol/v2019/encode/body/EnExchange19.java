/*
 * Encodes the body of an exchange message. The constructor converts the message body into an
 * ExchangeInfo. toBody then writes a two-byte data type, a four-byte content length and the
 * content. setData chooses the content layout from the data type: it turns the generic data into
 * JSON text, parses that into the typed acknowledgement or request class, and writes its fields in
 * wire order into a new buffer. Data types with no matching case produce no content, so only the
 * type and a zero length are written.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.CheckAck;
import com.zw.common.domain.t809.body.module.EnterpriseHandleAck;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyAck;
import com.zw.common.domain.t809.body.module.ExchangeDetail;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatformMsgInspectionUserAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

public class EnExchange19 extends T809EnCodeMsg {

    /**
     * Set once in the constructor and read by toBody and setData; its data type selects which
     * content layout is written.
     */
    private ExchangeInfo info;

    /**
     * Serializes the message body to JSON text and parses it back as ExchangeInfo, so the body's
     * runtime type is mapped onto ExchangeInfo by matching property names.
     */
    public EnExchange19(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        // 使用fastJson的方式来转换body
        this.info = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()),ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        // Unpooled buffers are big-endian, so the short and int written here go out high byte
        // first.
        ByteBuf body = Unpooled.buffer();
        // 信息类型
        body.writeShort(info.getDataType());
        // 随信息类型来设置内容
        ByteBuf infoBody = setData();
        // 内容长度
        if (Objects.nonNull(infoBody)) {
            // The length must be read before writeBytes, because copying from infoBody advances
            // its reader index and readableBytes would then be zero. For example, an 0x1302
            // content holds 2+4 = 6 bytes, so the whole body is 2+4+6 = 12 bytes.
            body.writeInt(infoBody.readableBytes());
            // 内容
            body.writeBytes(infoBody);
            // infoBody was allocated in setData and its bytes are already copied, so it is
            // released here.
            infoBody.release();
        } else {
            // Reached when setData has no case for the data type and returns null.
            body.writeInt(0);
        }
        return body;
    }

    /**
     * Returns a newly allocated buffer that toBody copies and releases, or null when no case
     * matches. Each case turns the data into JSON text and parses it into the class for that data
     * type before writing.
     */
    private ByteBuf setData() {
        ByteBuf body = null ;
        byte[] infoContents = null;
        switch (info.getDataType()) {

            // 抽查/督办请求,应答 0x1301
            case 4865:
                body = Unpooled.buffer();
                //解析成应答对象
                CheckAck checkAck = JSON.parseObject(info.getData().toJSONString(), CheckAck.class);
                //1 抽查类型  b
                body.writeByte(checkAck.getObjectType());
                //1.1 应答人  VARCHAR(16)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getResponder(), 16));
                //1.2 应答人联系电话  VARCHAR(20)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getResponderTel(), 20));
                //1.3 车牌号或者从业资格证  VARCHAR(20)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 20));
                //1.4 原始信息类型 2b
                body.writeShort(checkAck.getSourceDataType());
                //1.5 原始报文流水号 4b
                body.writeInt(checkAck.getSourceMsgSn());
                //1.6 信息内容长度 4b
                infoContents = CoderUtil.GBKStringToBytes(checkAck.getInfoContent());
                // The prefix counts encoded GBK bytes, not characters: two Chinese characters take
                // 4 bytes in GBK, so 4 is written.
                body.writeInt(infoContents.length);
                //1.7 信息内容
                body.writeBytes(infoContents);
                break;
            // 企业监控中心派发最新业务交换协议完成信息,应答 0x1302
            case 4866:
                body = Unpooled.buffer();
                //解析成应答对象
                ExchangeDetail exchangeDetail = JSON.parseObject(info.getData().toJSONString(), ExchangeDetail.class);
                //1.1原始信息类型
                body.writeShort(exchangeDetail.getSourceDataType());
                //1.2原始报文流水号
                body.writeInt(exchangeDetail.getSourceMsgSn());
                break;
            // 企业监控中心补传流水请求申请，请求 0x1303
            case 4867:
                body = Unpooled.buffer();
                //解析成应答对象
                PlatformMsgRetran platformMsgRetran = JSON.parseObject(info.getData().toJSONString(), PlatformMsgRetran.class);
                // 补传信息类型
                body.writeShort(platformMsgRetran.getRetranDataType());
                // 补传流水数
                body.writeByte(platformMsgRetran.getSerialTotal());
                // 流水号开始
                body.writeInt(platformMsgRetran.getStartSerial());
                // 流水号结束
                body.writeInt(platformMsgRetran.getEndSerial());
                // 起始时间 UTC
                body.writeLong(platformMsgRetran.getTime());
                // These five fields take 2+1+4+4+8 = 19 bytes, and writeByte keeps only the low 8
                // bits of the serial total.
                break;
            // 企业监控中心派发（值班员）即时通知（通告）或点名文件,应答 0x1305
            case 4869:
                body = Unpooled.buffer();
                //解析成应答对象
                EnterpriseOnDutyAck enterpriseOnDutyAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseOnDutyAck.class);
                //1.1值班员  VARCHAR(55)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseOnDutyAck.getDutyman(), 55));
                //1.2通告信息ID  4b
                body.writeInt(enterpriseOnDutyAck.getInfoId());
                //1.3 信息内容长度 4b
                infoContents = CoderUtil.GBKStringToBytes(enterpriseOnDutyAck.getInfoContent());
                // As in the 0x1301 case, the length comes from the encoded bytes, so it matches
                // the bytes written after it.
                body.writeInt(infoContents.length);
                //1.4 信息内容
                body.writeBytes(infoContents);
                break;
            // 企业值班员回复，应答 0x1306
            case 4870:
                body = Unpooled.buffer();
                //解析成应答对象
                EnterpriseHandleAck enterpriseHandleAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseHandleAck.class);
                //1.1值班员  VARCHAR(55)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseHandleAck.getDutyman(), 55));
                //1.2通告信息ID  4b
                body.writeInt(enterpriseHandleAck.getInfoId());
                //1.3处理结果  b
                body.writeByte(enterpriseHandleAck.getResult());
                // writeByte keeps only the low 8 bits of the result.
                break;
            // 企业监控中心发送上传检测用户在线信息应答 0x1310
            case 4880:
                //解析成应答对象
                PlatformMsgInspectionUserAck inspectionUserAck = JSON.parseObject(info.getData().toJSONString(), PlatformMsgInspectionUserAck.class);
                body = Unpooled.buffer();
                //1 抽查类型
                body.writeByte(inspectionUserAck.getObjectType());
                //2 车牌号或者从业资格证
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getObjectId(), 20));
                //3 原始信息类型 2b
                body.writeShort(inspectionUserAck.getSourceDataType());
                //4 原始报文流水号 4b
                body.writeInt(inspectionUserAck.getSourceMsgSn());
                //5 应答人员IP地址  VARCHAR(16)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getResponderIpAddress(), 16));
                //6 应答人  VARCHAR(16)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getResponder(), 16));
                //7 应答人联系电话  VARCHAR(20)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getResponderTel(), 20));
                //8 应答人社保编号  VARCHAR(20)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getSocialSecurityNumber(), 20));
                //9 应答人身份证号  VARCHAR(50)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getIdCardNumber(), 50));
                //10 应答人头像  二进制
                if(Objects.nonNull(inspectionUserAck.getResponderPhoto()) && inspectionUserAck.getResponderPhoto().length >0){
                    // The photo has no length prefix of its own and runs to the end of the
                    // content; only the outer length written in toBody marks where it stops. A
                    // null or empty photo makes the content end after the ID card field.
                    body.writeBytes(inspectionUserAck.getResponderPhoto());
                }
                break;
            // 企业监控中心发送上传检测日志应答 0x1311
            case 4881:
                //解析成应答对象
                PlatformMsgInspectionUserAck inspectionLogAck = JSON.parseObject(info.getData().toJSONString(), PlatformMsgInspectionUserAck.class);
                // The log reply reuses the user acknowledgement class but writes only its first
                // five fields plus the log text.
                body = Unpooled.buffer();
                //1 抽查类型
                body.writeByte(inspectionLogAck.getObjectType());
                //2 车牌号或者从业资格证
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionLogAck.getObjectId(), 20));
                //3 原始信息类型 2b
                body.writeShort(inspectionLogAck.getSourceDataType());
                //4 原始报文流水号 4b
                body.writeInt(inspectionLogAck.getSourceMsgSn());
                //5 应答人员IP地址  VARCHAR(16)
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionLogAck.getResponderIpAddress(), 16));
                //6 上传内容  Json格式
                body.writeBytes(CoderUtil.GBKStringToBytes(inspectionLogAck.getResponderLogs()));
                // The log text also has no length prefix and is bounded only by the outer length
                // written in toBody.
                break;
            // Unhandled data types leave body null, which toBody encodes as a zero length.
            default:
                break;
        }
        return body;
    }
}
