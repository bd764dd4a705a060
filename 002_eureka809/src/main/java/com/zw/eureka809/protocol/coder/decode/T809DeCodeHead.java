/*
 * Decodes the fixed T809 message header from a Netty buffer and records how many bytes are left
 * after it. The caller can then check that count against the length declared in the header.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public class T809DeCodeHead {

    private T809MsgHead msgHead = new T809MsgHead();

    private int remainingLength;

    public T809MsgHead getMsgHead() {
        return msgHead;
    }

    /**
     * Fields are read in wire order, and the timestamp is present only for the 2019 protocol. The
     * buffer is therefore left positioned at the start of the body.
     */
    public T809DeCodeHead(ByteBuf in, Integer version){
        msgHead.setMsgLength(CoderUtil.getInt(in));
        msgHead.setMsgSN(CoderUtil.getInt(in));
        msgHead.setMsgID(CoderUtil.getShort(in));
        msgHead.setMsgGNSSCenterId(CoderUtil.getInt(in));
        byte[] versionFlag = new byte[3];
        in.readBytes(versionFlag);
        msgHead.setVersionFlag(versionFlag);
        msgHead.setEncryptFlag(CoderUtil.getByte(in));
        msgHead.setEncryptKey(CoderUtil.getInt(in));

        if(T809ConstantUtil.get2019ProtocolType(version)){
            msgHead.setTime(CoderUtil.getLong(in));
        }

        // Taken after the header reads, so the value covers the body and everything after it.
        this.remainingLength = in.readableBytes();

    }

    public boolean isValidity(Integer protocolType) {

        // 剩余可读字节加上各协议版本的固定长度部分，应等于消息头中的长度
        int realLength = remainingLength + 23;

        if(T809ConstantUtil.get2019ProtocolType(protocolType)){
            // For the 2019 protocol, 40 remaining bytes give 71, which must equal msgLength. A
            // non-2019, non-1603 protocol would need 63 for the same 40 bytes.
            realLength = remainingLength + 31;
        } else if(Objects.equals(protocolType, 1603)){
            realLength = remainingLength + 21;
        }

        return Objects.equals(realLength, msgHead.getMsgLength());
    }

}
