/*
 * Decodes a message-sequence-number notice body from a Netty buffer in one pass in the
 * constructor: a type, a length, an entry count, then that many entries. getMsgBody hands back the
 * filled ManageMsgSnInform.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public class DeDownManageMsgSnInform implements T809DeCodeBody {
    ManageMsgSnInform msgSnInform = new ManageMsgSnInform();
    public DeDownManageMsgSnInform(ByteBuf in) {
        msgSnInform.setDateType(CoderUtil.getShort(in));
        msgSnInform.setDataLength(CoderUtil.getInt(in));
        msgSnInform.setSeriesTotal(CoderUtil.getByte(in));
        List<SnInforms> informsList = new ArrayList<>();
        SnInforms inform = null;
        // The count byte drives the loop, and each entry takes a short, an int and a long in that
        // order; a count of zero leaves an empty list rather than null.
        for (int i = 0;i<msgSnInform.getSeriesTotal();i++){
            inform = new SnInforms();
            inform.setDataType(CoderUtil.getShort(in));
            inform.setMsgSn(CoderUtil.getInt(in));
            inform.setTime(CoderUtil.getLong(in));
            informsList.add(inform);
        }
        msgSnInform.setInformsList(informsList);
    }

    @Override
    public T809MsgBody getMsgBody() {
        return msgSnInform;
    }
}
