/*
 * Encodes an upstream base message body for the oil repair exchange, in wire order: a company id
 * with length argument 13, a 2-byte data type and then, if present, the content text. The
 * constructor reshapes the generic body into UpBaseMsgOilRepair through a JSON round trip, and
 * toBody writes the fields.
 */
package com.zw.eureka809.protocol.coder.encode.body.oilRepair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.UpBaseMsgOilRepair;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnUpBaseMsgByOilRepair extends T809EnCodeMsg {

    private static final Logger logger = LoggerFactory.getLogger(EnUpBaseMsgByOilRepair.class);
    private UpBaseMsgOilRepair upBaseMsgOilRepair;
    private T809PlatformParam t809PlatformParam;

    public EnUpBaseMsgByOilRepair(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        this.upBaseMsgOilRepair = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), UpBaseMsgOilRepair.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf byteBuf = Unpooled.buffer();
        //企业ID
        byteBuf.writeBytes(CoderUtil.GBKStringToBytesByLen(upBaseMsgOilRepair.getCompanyId(),13));


        //子业务编号
        byteBuf.writeShort(upBaseMsgOilRepair.getDataType());

        //具体内容
        if (Objects.nonNull(upBaseMsgOilRepair.getData())) {
            // The data object is converted to UpInfo in the same way. Its content is GBK encoded
            // and preceded by a 4-byte length, e.g. two Chinese characters give 4 bytes and a
            // prefix of 4. When data is null neither the length nor the content is written, so the
            // body ends right after the data type.
            UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(upBaseMsgOilRepair.getData()), UpInfo.class);
            byte[] gbkbytes = CoderUtil.GBKStringToBytes(upInfo.getContent());
            byteBuf.writeInt(gbkbytes.length);
            byteBuf.writeBytes(gbkbytes);
        }
        return byteBuf;
    }

}
