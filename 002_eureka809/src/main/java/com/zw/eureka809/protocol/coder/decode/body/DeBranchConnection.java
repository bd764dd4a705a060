/*
 * Decodes a branch connection request, whose body is just an integer verify code.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.BranchConnectReq;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeBranchConnection implements T809DeCodeBody {

    private BranchConnectReq connection = new BranchConnectReq();

    public DeBranchConnection(ByteBuf in) {
        connection.setVerifyCode(CoderUtil.getInt(in));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return connection;
    }
}
