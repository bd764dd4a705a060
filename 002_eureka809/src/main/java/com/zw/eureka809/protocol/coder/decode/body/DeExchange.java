/*
 * Decodes an information-exchange message. It reads a data type and length and then parses the
 * payload chosen by that type into a JSONObject. Three payload shapes are handled: a platform
 * request message, an enterprise self-check request, and an enterprise emergency feedback request.
 * Each one ends with a length-prefixed GBK text that is bounds-checked before it is read.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.EnterpriseHandleReq;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyReq;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatFormReqMsg;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeExchange implements T809DeCodeBody{

    private ExchangeInfo info = new ExchangeInfo();

    private T809PlatformParam platformParam;

    public DeExchange(ByteBuf in, T809PlatformParam platformParam) {
        // Must be assigned before getData runs, because getData reads the protocol type from it.
        this.platformParam = platformParam;
        info.setDataType(CoderUtil.getShort(in));
        info.setDataLength(CoderUtil.getInt(in));
        // getData switches on the data type set two lines above, so this order of reads is
        // required.
        info.setData(getData(in));
    }

    private JSONObject getData(ByteBuf in) {
        switch (info.getDataType()){
            case 0x9301:
            case 0x9302:
                PlatFormReqMsg msg = new PlatFormReqMsg();
                msg.setObjectType(CoderUtil.getByte(in));
                // Protocol 2001 uses a 20-byte object id and all others use 12, and a mismatch
                // would shift every later field.
                if(platformParam.getProtocolType()==2001){
                    msg.setObjectId(CoderUtil.getGBKString(in,20));
                }else {
                    msg.setObjectId(CoderUtil.getGBKString(in,12));
                }
                msg.setInfoId(CoderUtil.getInt(in));
                msg.setInfoLength(CoderUtil.getInt(in));
                msg.setInfoContent(readInfoContent(in, msg.getInfoLength()));
                // The round trip through a JSON string turns the bean into a JSONObject carrying
                // its properties.
                return JSON.parseObject(JSONObject.toJSONString(msg));
            case 0x9305:  //接收企业自查汇报需求信息
                EnterpriseOnDutyReq enterpriseOnDutyReq=new EnterpriseOnDutyReq();
                enterpriseOnDutyReq.setEnterprise(CoderUtil.getGBKString(in,55));
                enterpriseOnDutyReq.setGangman(CoderUtil.getGBKString(in,55));
                enterpriseOnDutyReq.setInfoId(CoderUtil.getInt(in));
                enterpriseOnDutyReq.setInfoLength(CoderUtil.getInt(in));
                enterpriseOnDutyReq.setInfoContent(readInfoContent(in,enterpriseOnDutyReq.getInfoLength()));
                return JSON.parseObject(JSONObject.toJSONString(enterpriseOnDutyReq));

            case 0x9306: //企业应急反馈请求
                EnterpriseHandleReq enterpriseHandleReq = new EnterpriseHandleReq();
                enterpriseHandleReq.setEnterprise(CoderUtil.getGBKString(in,55));
                enterpriseHandleReq.setGangman(CoderUtil.getGBKString(in,55));
                enterpriseHandleReq.setTel(CoderUtil.getGBKString(in,20));
                enterpriseHandleReq.setEmail(CoderUtil.getGBKString(in,36));
                enterpriseHandleReq.setDeadTime(CoderUtil.getLong(in));
                enterpriseHandleReq.setLevel(CoderUtil.getByte(in));
                enterpriseHandleReq.setInfoId(CoderUtil.getInt(in));
                enterpriseHandleReq.setInfoLength(CoderUtil.getInt(in));
                enterpriseHandleReq.setInfoContent(readInfoContent(in,enterpriseHandleReq.getInfoLength()));
                return JSON.parseObject(JSONObject.toJSONString(enterpriseHandleReq));

        }

        // Any other data type leaves data null, and its payload bytes stay unread in the buffer.
        return null;
    }

    private static String readInfoContent(ByteBuf in, int length) {
        // A declared length of 30 with 20 readable bytes throws here before anything is consumed,
        // and so does any negative length.
        if (length < 0 || length > in.readableBytes()) {
            throw new IndexOutOfBoundsException("info length " + length
                    + " exceeds readable bytes " + in.readableBytes());
        }
        return CoderUtil.getGBKString(in, length);
    }

    @Override
    public T809MsgBody getMsgBody() {
        return info;
    }
}
