/*
 * Turns one checked T809 frame into a T809Message. It parses the head, finds the platform
 * parameters for the sender, decrypts the body when the head asks for it and picks a body parser
 * by message id. The 2019 protocol has its own id table, and older protocols share another. The
 * platform is found by remote address when the head has no usable center id, and by host and
 * center id otherwise; if none is found the channel is closed. Each frame is released after
 * decoding, and each frame whose head was parsed is saved with its hex text.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeHead;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchBreak;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchConnection;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchDisconnectInformBreak;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchLogout;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;
import com.zw.eureka809.protocol.coder.decode.body.DeLoginAck;
import com.zw.eureka809.protocol.coder.decode.body.DeMainClose;
import com.zw.eureka809.protocol.coder.decode.body.oilRepair.DeUpExgMsgByOilRepair;
import com.zw.eureka809.protocol.v2019.decode.body.DeBranchVehicleInfo19;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownManageMsgReq;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownWarnMsg;
import com.zw.eureka809.protocol.v2019.decode.body.DeExchange19;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T809DataDecoder extends T809BufferDecoder{

    private T809Manager t809Manager;
    protected Integer version;
    /**
     * linkType only sets the log label: 1 logs as the main link and any other value as the sub
     * link. version is passed to the head parser.
     */
    protected Integer linkType;

    public T809DataDecoder(T809Manager t809Manager,Integer linkType,Integer version){
        this.t809Manager = t809Manager;
        this.linkType=linkType;
        this.version=version;
    }

    private Logger log = LoggerFactory.getLogger(T809DataDecoder.class);

    @Override
    protected Object decode(ByteBuf in, Channel channel) {
        // Declared outside the try so the catch and finally blocks can log and save the hex text;
        // it stays empty if the frame is rejected at once.
        String original = "";
        // Passed to saveDecodeInstruct; nothing in this method changes it from 0.
        int dataType = 0;
        int msgId = 0;
        T809DeCodeHead deCodeHead = null;
        T809PlatformParam platform = null;
        try {
            if(Objects.isNull(in) || in instanceof EmptyByteBuf || in.readableBytes()<0){
                return null; //如果是无效的数据块
            }
            original = ConverUtil.getHexBuf(in);
            String remoteAddress = channel.remoteAddress().toString();
            //消息解包
            String logMsg = this.linkType==1?"主链路":"从链路";
            //丢弃标记位
            in.readByte();
            //T809包头解码
            deCodeHead = new T809DeCodeHead(in,this.version); //解码消息头
            //在包头中，获取中心编号
            Integer centerId = deCodeHead.getMsgHead().getMsgGNSSCenterId();
            //包头解码完成
            msgId = deCodeHead.getMsgHead().getMsgID();
            log.info("[{}|{}|{}]-{}-Decode:{}",remoteAddress,centerId,String.format("%04X",msgId),logMsg,original);
            //通过中心编号，获取809协议参数
            if(centerId<1){
                String plateId = t809Manager.getPlateIdByChannel(remoteAddress);
                platform = t809Manager.getT809PlatformParamByPlateId(plateId);
            }else{
                //获取远端IP地址
                String host = MsgUtil.getDomainNameByChannel(channel);
                platform = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
            }
            if (Objects.isNull(platform)) {
                log.error("[{}]{}Decode:[{}]未获取到809转发平台信息!请检查是否正常",remoteAddress,logMsg,centerId,String.format("%04X",msgId));
                // An unknown sender is disconnected. The finally block still saves the frame, with
                // a null platform.
                channel.close(); //关闭链路
                return null;
            }
            // The head checks depend on the platform's protocol type, so they can only run after
            // the lookup.
            if(!deCodeHead.isValidity(platform.getProtocolType())){
                log.info("[{}]{}校验码Decode:{}|数据长度有误",remoteAddress,logMsg,original);
                return null; //数据异常
            }
            //无法校验centerId的指令，使用平台的中心编号
            deCodeHead.getMsgHead().setMsgGNSSCenterId(centerId < 1 ? platform.getCenterId() : centerId);
            //取得正文,并转换成BufferByte,待后面解析使用
            ByteBuf buf = Unpooled.buffer(in.readableBytes() - 3);
            byte[] bytes = new byte[in.readableBytes() - 3];
            in.readBytes(bytes);
            // With an encrypt flag of 1 the body is XOR-decrypted in place, using the head's key
            // and this platform's M, IA and IC.
            if (deCodeHead.getMsgHead().getEncryptFlag()==1) {
                bytes = encryptm(deCodeHead.getMsgHead().getEncryptKey(), bytes,bytes.length,platform);
                if(bytes.length>0){
                    log.info("[{}|{}|{}]-{}DecodeEncrypt:{}",remoteAddress,centerId,String.format("%04X",msgId),logMsg,ConverUtil.getHexBytes(bytes));
                }
            }
            buf.writeBytes(bytes);
            T809Message msg = new T809Message();
            T809MsgHead head = deCodeHead.getMsgHead();
            head.setServerIp(platform.getIp());
            T809MsgBody body = null;
            // The protocol type chooses the id table. An id missing from the table gives a null
            // body, but the message is still returned with its head.
            if(T809ConstantUtil.get2019ProtocolType(platform.getProtocolType())){//2019协议
                body = getP2019BodyById(msgId, buf, platform);
            }else {
                body = getDefaultBodyById(msgId, buf, platform);
            }
            msg.setMsgHead(head);
            msg.setMsgBody(body);
            // The body is already parsed here, so it must not depend on buf after this release.
            ReferenceCountUtil.release(buf);//释放bodyBuf
            return msg;
        } catch (Exception ex) {
            // Messages that name readerIndex or writerIndex come from reads or writes outside a
            // buffer's range, such as a body shorter than its head claims. They are logged without
            // a stack trace; any other failure gets one. Both kinds drop the frame.
            if (Objects.nonNull(ex.getMessage()) && (ex.getMessage().contains("readerIndex") || ex.getMessage().contains("writerIndex"))) {
                log.error("解码异常:{}:{}", original, ex.getMessage());
                return null;
            }
            log.error("解码异常:{}:{}", original, ex.getMessage(), ex);
            return null;
        }finally{
            //释放ByteBuf
            ReferenceCountUtil.release(in);
            //保存当前指令
            if(Objects.nonNull(deCodeHead) && StringUtils.isNotBlank(original)){
                // The record needs a parsed head and hex text, and platform may be null here if
                // the lookup failed.
                t809Manager.saveDecodeInstruct(deCodeHead.getMsgHead(),dataType,platform,original);
            }
        }
    }

    /**
     * Id table for the protocols before 2019. The chosen parser reads buf, and its result is
     * returned. The eight ids from 0x9400 to 0x9C00 share the vehicle-info parser.
     */
    private T809MsgBody getDefaultBodyById(int msgId,ByteBuf in,T809PlatformParam platformParam){
        T809DeCodeBody body = null;
        switch (msgId) {
            case 0x1002:
                body = new DeLoginAck(in);
                break;
            case 0x9001:
                body = new DeBranchConnection(in);
                break;
            case 0x9003:
                body = new DeBranchLogout(in);
                break;
            case 0x9007:
                body = new DeBranchDisconnectInformBreak(in,platformParam);
                break;
            case 0x9008:
                body = new DeMainClose(in);
                break;
            case 0x9101:
                body = new DeBranchBreak(in,platformParam);
                break;
            case 0x9200:
                // Protocol type 1603 reads 0x9200 with the oil-repair parser; every other type
                // uses the vehicle-info parser.
                body = Objects.equals(platformParam.getProtocolType(), 1603) ? new DeUpExgMsgByOilRepair(in,platformParam) : new DeBranchVehicleInfo(in,platformParam);
                break;
            case 0x9400:
            case 0x9500:
            case 0x9600:
            case 0x9800:
            case 0x9900:
            case 0x9A00:
            case 0x9B00:
            case 0x9C00:
                body = new DeBranchVehicleInfo(in,platformParam);
                break;
            case 0x9300:
                body = new DeExchange(in,platformParam);
                break;
            default:
                break;
        }
        // An unknown id builds no parser and gives null.
        if(body == null)  return  null;
        return body.getMsgBody();
    }


    /**
     * @Title: getP2019BodyById
     * @Description: 获取2019指令消息正文
     * @param: [msgId, in, platformParam]
     * @return: com.zw.common.domain.t809.T809MsgBody
     */
    private T809MsgBody getP2019BodyById(int msgId,ByteBuf in,T809PlatformParam platformParam){
        // Id table for the 2019 protocol. Compared with the older table it adds 0x9102 and 0x9103,
        // gives 0x9400 its own warning parser and parses 0x9300 without platform parameters. It
        // has no entry for 0x9C00, so that id gives a null body.
        T809DeCodeBody body = null;
        switch (msgId) {
            case 0x1002:
                body = new DeLoginAck(in);
                break;
            case 0x9001:
                body = new DeBranchConnection(in);
                break;
            case 0x9003:
                body = new DeBranchLogout(in);
                break;
            case 0x9007:
                body = new DeBranchDisconnectInformBreak(in,platformParam);
                break;
            case 0x9008:
                body = new DeMainClose(in);
                break;
            case 0x9101:
                body = new DeBranchBreak(in,platformParam);
                break;
            case 0x9102:
                body = new DeDownManageMsgReq(in);
                break;
            case 0x9103:
                body = new DeDownManageMsgSnInform(in);
                break;
            case 0x9200:
            case 0x9500:
            case 0x9600:
            case 0x9800:
            case 0x9900:
            case 0x9A00:
            case 0x9B00:
                // Here 0x9200 has no protocol-type case and always uses the 2019 vehicle-info
                // parser.
                body = new DeBranchVehicleInfo19(in,platformParam);
                break;
            case 0x9300:
                body = new DeExchange19(in);
                break;
            case 0x9400:
                body = new DeDownWarnMsg(in,platformParam);
                break;
            default:
                break;
        }
        if(body == null)  return  null;
        return body.getMsgBody();
    }

}
