/*
 * Rebuilds T809 frames from a TCP byte stream. Each read is added to a held buffer. A frame runs
 * from a 0x5b head to the next 0x5d tail; it is unescaped and CRC-checked, then passed to the
 * subclass's decode(ByteBuf, Channel), and a non-null result goes downstream. Bytes before a head
 * are dropped, and a frame without its tail is kept for the next read. The buffer is instance
 * state carried across calls, so one instance serves one stream.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CrcUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public abstract class T809BufferDecoder extends ByteToMessageDecoder {
    /**
     * After each pass this is replaced by a copy of its unread part and the old buffer is
     * released, so consumed bytes never build up.
     */
    private ByteBuf buffer = Unpooled.buffer();//缓存未处理的数据

    private int headTagIndex = 0;//项目头标识符位置
    private int tailTagIndex = 0;//项目尾标识符位置

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Drains in fully, so all carried-over bytes live in buffer.
        buffer.writeBytes(in); //合并记录
        // Below 24 bytes no frame is tried, and the bytes wait for the next read.
        while (buffer.readableBytes() >= 24) {//消息长度
            // Both searches move the reader index. The tail search starts where the head search
            // stopped, so the difference of the two indexes is the frame length with both markers.
            headTagIndex = findHeadTag(buffer);
            tailTagIndex = findTailTag(buffer);
            if (headTagIndex == -1) {//当headTagIndex==-1，未取得开始标识，直接废弃不做处理
                // The head search has read to the end, so this copy is empty and every held byte
                // is discarded.
                ByteBuf buff = buffer.slice().copy();
                buffer.release();
                buffer = buff;
                return;
            }
            //分割取得所有开始标识前的无用数据，丢弃
            buffer.readerIndex(headTagIndex);
            // The reader index was just moved back to the head, so this copy keeps the partial
            // frame from its head on.
            if (tailTagIndex == -1) {//当前尾标识未找到，直接返回，等待下一次合并
                ByteBuf buff = buffer.slice().copy();
                buffer.release();
                buffer = buff;
                return;
            }
            // Reads exactly one frame and leaves the reader index just after its 0x5d. A frame
            // that fails the CRC gives null and is skipped without a log.
            ByteBuf deCodeBuf = checkValidity(buffer, (tailTagIndex - headTagIndex));
            Object message = null;
            if (deCodeBuf != null) message = decode(deCodeBuf, ctx.channel());
            if (message != null) out.add(message);
            // Keeps only the bytes after this frame, then loops to look for another.
            ByteBuf buff = buffer.slice().copy();
            buffer.release();
            buffer = buff;
        }
    }

    private ByteBuf checkValidity(ByteBuf in, int frameLength) {
        byte[] bytes = new byte[frameLength];
        in.readBytes(bytes);
        return getEscapeBytes(bytes);
    }

    /**
     * XORs the first size bytes in place and returns the same array, so the same call both
     * encrypts and decrypts. For each byte the key is reduced modulo M, multiplied by IA,
     * increased by IC and cut to its low 32 bits; bits 20 to 27 then form the XOR byte. A key of 0
     * starts as 1.
     */
    protected byte[] encryptm(long key, byte[] buffer, int size, T809PlatformParam t809PlatformParam) {
        long currentKey, remainder;
        int i = 0;
        currentKey = key == 0 ? 1 : key;
        while(i < size) {
            remainder = (currentKey % t809PlatformParam.getM());
            currentKey = (remainder * t809PlatformParam.getIa() + t809PlatformParam.getIc());
            currentKey = (currentKey & 0xFFFFFFFFL);
            buffer[i++] ^= (byte)((currentKey >> 20) & 0xFF);
        }
        return buffer;
    }
    /**
     * 字节转译
     *
     * @param bytes
     * @return
     */
    private ByteBuf getEscapeBytes(byte[] bytes) {
        // Writes a new 0x5b head and 0x5d tail and undoes the escapes between them. 0x5a 0x01
        // becomes 0x5b and 0x5e 0x01 becomes 0x5d; 0x5a or 0x5e before any other byte stays and
        // that byte is dropped. Example: 5b 10 5a 01 20 5e 02 5d becomes 5b 10 5b 20 5e 5d.
        ByteBuf buf = Unpooled.buffer();
        final int n = bytes.length - 1;
        buf.writeByte(0x5b);
        for (int i = 1; i < n; i++) {
            switch (bytes[i]) {
                case 0x5a: //0x5a 转译{0x5a + 0x01=》0x5b}
                    if (bytes[i + 1] == 0x01) {
                        buf.writeByte(0x5b);
                    } else {
                        buf.writeByte(0x5a);
                    }
                    i++;
                    break;
                case 0x5e: //0x5e 转译{0x5e + 0x01=》0x5d}
                    if (bytes[i + 1] == 0x01) {
                        buf.writeByte(0x5d);
                    } else {
                        buf.writeByte(0x5e);
                    }
                    i++;
                    break;
                default:
                    buf.writeByte(bytes[i]);
                    break;
            }
        }
        buf.writeByte(0x5d);
        // The CRC check moves the reader index, so it is reset to 0 and the caller gets the frame
        // from its head marker.
        if(!checkCode(buf)) return null;
        buf.readerIndex(0);
        return buf;
    }

    /**
     * 校验码
     *
     * @param in
     * @return
     */
    private boolean checkCode(ByteBuf in) {
        // Skips the head marker. The CRC covers the bytes up to the last three, which are the two
        // CRC bytes and the 0x5d tail.
        in.readByte();
        if (in.readableBytes() < 3) return false;
        final byte[] bytes = new byte[in.readableBytes() - 3];
        in.readBytes(bytes);
        int checkCode = in.readShort() & 0xFFFF;
        return checkCode == CrcUtil.crc16(bytes);
    }

    /**
     * Gets an unescaped, CRC-checked frame positioned at its 0x5b head; returning null drops the
     * frame.
     */
    protected abstract Object decode(ByteBuf in, Channel channel);

    /**
     * 消息指令开始标识0x5b
     *
     * @param in
     * @return
     */
    private int findHeadTag(ByteBuf in) {
        while (in.readableBytes() > 0) {
            byte b = in.readByte();
            if (b == 0x5b) {
                // For a doubled 0x5b the second is taken as the head. Otherwise the index points
                // two back, because the byte after the 0x5b was also read.
                if (in.readableBytes() > 0 && in.readByte() == 0x5b) return in.readerIndex() - 1;
                return in.readerIndex() - 2;
            }
        }
        return -1;
    }

    /**
     * 消息指令结束标识0x5d
     *
     * @param in
     * @return
     */
    private int findTailTag(ByteBuf in) {
        while (true) {
            if (in.readableBytes() <= 0) {
                return -1;
            }
            byte b = in.readByte();
            if (b == 0x5d) {
                // Index just past the 0x5d, so the tail counts in the frame length.
                return in.readerIndex();
            }
        }
    }
}
