/*
 * Decodes a branch-link break notice, and its layout depends on the protocol version.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchBreak;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public class DeBranchBreak implements T809DeCodeBody {

    private BranchBreak branchBreak = new BranchBreak();

    public DeBranchBreak(ByteBuf in, T809PlatformParam platformParam) {
        // The 2019 and 1603 protocols carry a dynamic-info total plus start and end times. Every
        // other protocol carries only a reason code.
        if(T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())
                || Objects.equals(platformParam.getProtocolType(), 1603)){
            branchBreak.setDynamicInfoTotal(CoderUtil.getInt(in));
            branchBreak.setStartTime(CoderUtil.getLong(in));
            branchBreak.setEndTime(CoderUtil.getLong(in));
        }else{
            branchBreak.setReasonCode(CoderUtil.getByte(in));
        }
    }

    @Override
    public T809MsgBody getMsgBody() {
        return branchBreak;
    }
}
