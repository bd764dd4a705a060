/*
 * Decodes a disconnect notice from the superior platform. It reads only a reason code into a
 * BranchBreak, whatever protocol the platform parameter names.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchBreak;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 上级平台主动断开通知的解析
 */
public class DeBranchDisconnectInformBreak implements T809DeCodeBody {

    private BranchBreak branchBreak = new BranchBreak();

    public DeBranchDisconnectInformBreak(ByteBuf in, T809PlatformParam platformParam) {
        branchBreak.setReasonCode(CoderUtil.getByte(in));
    }

    @Override
    public T809MsgBody getMsgBody() {
        return branchBreak;
    }

}
