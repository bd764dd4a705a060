/*
 * Decodes the 0x9102 request body field by field in its wire order: sub-type 2, length 4, start
 * time 8 and end time 8, 22 bytes read in total. The whole body is decoded in the constructor.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 平台链路连接情况与车辆定位消息传输情况上报请求(0x9102)：子业务类型2、数据长度4、开始时间8、结束时间8
 */
public class DeDownManageMsgReq implements T809DeCodeBody {
    DownManageMsgReq manageMsgReq = new DownManageMsgReq();

    public DeDownManageMsgReq(ByteBuf in) {
        manageMsgReq.setDataType(CoderUtil.getShort(in));
        manageMsgReq.setDataLength(CoderUtil.getInt(in));
        manageMsgReq.setStartTime(CoderUtil.getLong(in));
        manageMsgReq.setEndTime(CoderUtil.getLong(in));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return manageMsgReq;
    }
}
