/*
 * Decodes a branch logout message, whose body holds only an integer verify code.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeBranchLogout implements T809DeCodeBody {

    private BranchLogout logout = new BranchLogout();

    public DeBranchLogout(ByteBuf in) {
        logout.setVerifyCode(CoderUtil.getInt(in));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return logout;
    }
}
