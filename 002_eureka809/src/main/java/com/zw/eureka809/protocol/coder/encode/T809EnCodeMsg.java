/*
 * Base for outbound messages, turning a message head plus an encoded body into framed bytes.
 * Subclasses supply toBody. toBuf optionally encrypts a body byte array and prefixes it with the
 * head written by setHeadBuf. toBufMeg takes such a buffer, appends a CRC16, escapes the result
 * and wraps it in 0x5b and 0x5d. The head object passed to the constructor is mutated, because its
 * length is set on every setHeadBuf call.
 */
package com.zw.eureka809.protocol.coder.encode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.CrcUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class T809EnCodeMsg {
    private Logger log = LoggerFactory.getLogger(T809EnCodeMsg.class);

    /**
     * 头部
     */
    private T809MsgHead msgHead;

    /**
     * 缓存服务
     */
    protected T809Manager t809Manager;

    public T809EnCodeMsg(T809MsgHead msgHead, T809Manager t809Manager) {
        this.msgHead = msgHead;
        this.t809Manager = t809Manager;
    }

    /**
     * 写入消息头
     *
     * @param in 目标缓存
     * @param size 消息体长度
     * @param t809PlatformParam 平台参数
     */
    protected void setHeadBuf(ByteBuf in, int size, T809PlatformParam t809PlatformParam) {
        // The stored length is the body size plus 26, 34 for types accepted by
        // get2019ProtocolType, or 24 for type 1603. For example, a 10-byte body gives 36, 44 or
        // 34.
        msgHead.setMsgLength(size + 26);
        if (T809ConstantUtil.get2019ProtocolType(t809PlatformParam.getProtocolType())){
            msgHead.setMsgLength(size + 34);
        } else if (Objects.equals(t809PlatformParam.getProtocolType(), 1603)) {
            msgHead.setMsgLength(size + 24);
        }
        in.writeInt(msgHead.getMsgLength());
        in.writeInt(msgHead.getMsgSN());
        in.writeShort(msgHead.getMsgID());
        in.writeInt(t809PlatformParam.getCenterId());
        String versionsStr = t809PlatformParam.getVersionFlag();
        // A version string such as "1.2.3" is written as three single bytes (1, 2, 3). Any other
        // shape falls back to the head's own version bytes. A part that is not a number makes
        // parseInt throw.
        String [] versions = versionsStr.split("\\.");
        if(versions.length==3){
            for(String str:versions){
                in.writeByte(Integer.parseInt(str));
            }
        } else{
            in.writeBytes(msgHead.getVersionFlag());
        }
        in.writeByte(msgHead.getEncryptFlag());
        // Only the low 32 bits of the key go on the wire.
        in.writeInt(msgHead.getEncryptKey().intValue());
        // The 8-byte time field exists only for protocol types accepted by get2019ProtocolType.
        // This matches the extra 8 in that type's length offset.
        if (T809ConstantUtil.get2019ProtocolType(t809PlatformParam.getProtocolType())) {
            in.writeLong(msgHead.getTime());
        }

    }

    /**
     * 转成2进制
     *
     * @param body 消息数据体
     * @param t809PlatformParam 平台参数
     */
    public ByteBuf toBuf(byte[] body, T809PlatformParam t809PlatformParam) {
        //判断是否需要加密
        if (null != body && msgHead.getEncryptFlag() == 1) {
            // The hex is captured before encryptm runs, because encryptm XORs the same array in
            // place. Without this step the log could not show the plain body.
            String originalBody = CoderUtil.getHexBytes(body);
            body = encryptm(msgHead.getEncryptKey(), body, body.length, t809PlatformParam);
            log.info("[{}]T809-Encode Body encry:{}|#|{}", t809PlatformParam.getCenterId(), originalBody, CoderUtil.getHexBytes(body));
        }
        ByteBuf buff = Unpooled.buffer();
        if (body != null) {
            // 写入头标识
            setHeadBuf(buff, body.length, t809PlatformParam);
            buff.writeBytes(body);
        } else {
            // 写入头标识
            setHeadBuf(buff, 0, t809PlatformParam);
        }
        return buff;
    }

    /**
     * 数据体转2进制
     */
    public abstract ByteBuf toBody();


    /**
     * 格式化buff区间
     * 头标识+转义后的内容(含校验码)+尾标识
     *
     * @param in
     */
    public ByteBuf toBufMeg(ByteBuf in) {
        // 整个消息体定义的缓存
        ByteBuf buff = Unpooled.buffer(1024);
        // 缓存区的真实内容，并提取byte进行校验码校验
        byte[] bytes = new byte[in.readableBytes()];
        in.readBytes(bytes);
        // The CRC is computed over the unescaped bytes. The CRC bytes themselves are then escaped
        // together with the content.
        bytes = setCheckCode(bytes);
        // 写入头标识
        buff.writeByte(0x5b);
        // 写入消息主体
        buff.writeBytes(bytes);
        // 写入尾标识
        buff.writeByte(0x5d);
        return buff;
    }

    /**
     * 设置校验码
     *
     * @param bytes
     */
    protected byte[] setCheckCode(byte[] bytes) {
        ByteBuf buf = Unpooled.buffer(1024);
        buf.writeBytes(bytes);
        // 获取CRC校验码
        int checkCode = CrcUtil.crc16(bytes);
        buf.writeShort(checkCode);
        return setEscape(buf);
    }

    /**
     * 设置转义
     *
     * @param in
     */
    private static byte[] setEscape(ByteBuf in) {
        // Escaping can at most double the size. The output buffer starts at the input length and
        // grows as needed.
        int len = in.readableBytes();
        ByteBuf buff = Unpooled.buffer(in.readableBytes());
        byte b = 0x00;
        for (int i = 0; i < len; i++) {
            b = in.readByte();
            // For example, bytes 01 5b 5d become 01 5a 01 5e 01. No 0x5b or 0x5d can survive
            // inside the content, so the frame markers stay unique.
            switch (b) {
                // 转义0x5a 为0x5a02
                case 0x5a:
                    buff.writeByte(0x5a);
                    buff.writeByte(0x02);
                    break;
                //转义5b为5a01
                case 0x5b:
                    buff.writeByte(0x5a);
                    buff.writeByte(0x01);
                    break;
                //转义5e为5e02
                case 0x5e:
                    buff.writeByte(0x5e);
                    buff.writeByte(0x02);
                    break;
                //转义5d为5e01
                case 0x5d:
                    buff.writeByte(0x5e);
                    buff.writeByte(0x01);
                    break;
                // 其他情况的位原样赋值
                default:
                    buff.writeByte(b);
            }
        }
        // 释放未转义的网络缓存附件
        in.release();
        byte[] result = new byte[buff.readableBytes()];
        buff.readBytes(result);
        buff.release();
        return result;
    }

    /**
     * 加密
     */
    private byte[] encryptm(long key, byte[] buffer, int size, T809PlatformParam t809PlatformParam) {
        // A zero key is replaced by 1 before the keystream starts.
        if (key == 0L) {
            key = 1L;
        }
        for (int idx = 0; idx < size; idx++) {
            // Each byte advances the key as (key % M) * IA + IC, truncated to 32 bits. The byte is
            // then XORed with bits 20 to 27 of the new key, so decryption repeats the same steps
            // with the same key.
            key = ((key % t809PlatformParam.getM()) * t809PlatformParam.getIa()) + t809PlatformParam.getIc();
            key &= 0xffffffffL;
            buffer[idx] ^= (byte) ((key >> 20) & 0xff);
        }
        return buffer;
    }
}
