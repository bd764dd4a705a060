package com.zw.eureka809.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zw.common.config.SystemConfig;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.redis.RedisConfig;
import com.zw.common.redis.RedisHelper;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.CrcUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the coders as T809Manager joins them, on a channel whose peer is 127.0.0.1, and reads or
 * writes frames by the standard itself (markers, escaping, CRC-16, head) to check them.
 */
public abstract class T809CoderTestSupport {

    protected final T809Manager manager = new T809Manager();
    protected final SystemCache systemCache = new SystemCache();

    @Before
    public void wire() {
        // JUnit makes a new instance for each test, so this runs on a fresh manager and cache; the
        // objects get their dependencies by field injection with default-constructed configs
        // instead of a container.
        ReflectionTestUtils.invokeMethod(manager, "init");
        RedisHelper redisHelper = new RedisHelper();
        ReflectionTestUtils.setField(redisHelper, "redisConfig", new RedisConfig());
        ReflectionTestUtils.setField(systemCache, "redisHelper", redisHelper);
        ReflectionTestUtils.setField(systemCache, "systemConfig", new SystemConfig());
    }

    /** Registers a platform at 127.0.0.1; each test uses its own center id. */
    protected T809PlatformParam platform(int protocolType, int centerId) {
        T809PlatformParam param = new T809PlatformParam();
        param.setId("plat-" + centerId);
        param.setCenterId(centerId);
        param.setIp("127.0.0.1");
        param.setProtocolType(protocolType);
        param.setPlatformId("PLAT0000001");
        param.setVersionFlag("1.0.0");
        param.setM(10000000);
        param.setIa(20000000);
        param.setIc(30000000);
        manager.putT809PlatformParam(param);
        return param;
    }

    protected static T809Message message(int msgId, int centerId, T809MsgBody body) {
        return new MsgUtil().getT809Message(msgId, centerId, body);
    }

    /** What the main-link encoder writes for msg. */
    protected byte[] encode(T809Message msg) {
        // readOutbound yields the encoded ByteBuf, which bytes copies and releases.
        EmbeddedChannel channel = channel(new T809DataEncoder(manager, 1, systemCache));
        channel.writeOutbound(msg);
        return bytes(channel.readOutbound());
    }

    /** What the decoder of a protocol type makes of the given bytes. */
    protected List<T809Message> decode(int protocolType, byte[]... wire) {
        EmbeddedChannel channel = channel(new T809DataDecoder(manager, 1, protocolType));
        // Each array is a separate inbound read, so several frames can be fed in order; everything
        // the decoder emits is then drained until readInbound returns null.
        for (byte[] bytes : wire) {
            channel.writeInbound(Unpooled.wrappedBuffer(bytes));
        }
        List<T809Message> out = new ArrayList<>();
        for (Object msg = channel.readInbound(); msg != null; msg = channel.readInbound()) {
            out.add((T809Message) msg);
        }
        return out;
    }

    private static EmbeddedChannel channel(ChannelHandler handler) {
        return new EmbeddedChannel(handler) {
            @Override
            protected SocketAddress remoteAddress0() {
                return new InetSocketAddress("127.0.0.1", 19001);
            }
        };
    }

    /** A frame read back: head fields, and the body left readable in body. */
    protected static class Frame {
        /**
         * Bytes of the frame before escaping: head, body, CRC and both markers.
         */
        int size;
        /**
         * The length field as written in the head.
         */
        long length;
        long sn;
        int msgId;
        long centerId;
        int encryptFlag;
        long key;
        long time;
        ByteBuf body;
    }

    protected static Frame unframe(byte[] wire, boolean v2019) {
        assertEquals(0x5b, wire[0]);
        assertEquals(0x5d, wire[wire.length - 1]);
        ByteBuf raw = Unpooled.buffer();
        for (int i = 1; i < wire.length - 1; i++) {
            byte b = wire[i];
            assertTrue("marker inside frame", b != 0x5b && b != 0x5d);
            // Reverses escaping: 5A 01 gives 5B, 5A 02 gives 5A, 5E 01 gives 5D, 5E 02 gives 5E;
            // any other follower byte fails.
            if (b == 0x5a || b == 0x5e) {
                byte next = wire[++i];
                assertTrue(next == 1 || next == 2);
                raw.writeByte(next == 2 ? b : b == 0x5a ? 0x5b : 0x5d);
            } else {
                raw.writeByte(b);
            }
        }
        // The last two unescaped bytes are the CRC over all bytes before them.
        byte[] data = new byte[raw.readableBytes() - 2];
        raw.readBytes(data);
        assertEquals("CRC", CrcUtil.crc16(data), raw.readUnsignedShort());
        Frame frame = new Frame();
        // Adds 2 markers and 2 CRC bytes back to head plus body.
        frame.size = data.length + 4;
        ByteBuf in = Unpooled.wrappedBuffer(data);
        frame.length = in.readUnsignedInt();
        frame.sn = in.readUnsignedInt();
        frame.msgId = in.readUnsignedShort();
        frame.centerId = in.readUnsignedInt();
        // Three version bytes must read 1, 0, 0, then the encrypt flag and key follow.
        assertEquals(1, in.readByte());
        assertEquals(0, in.readShort());
        frame.encryptFlag = in.readUnsignedByte();
        frame.key = in.readUnsignedInt();
        // The 2019 head carries an 8-byte time after the key.
        if (v2019) {
            frame.time = in.readLong();
        }
        // What remains is the body, since data already excludes the CRC.
        frame.body = in;
        return frame;
    }

    /** A frame as a superior platform sends it, unencrypted, serial 7. */
    protected static byte[] frame(int msgId, int centerId, int protocolType, byte[] body) {
        boolean v2019 = T809ConstantUtil.get2019ProtocolType(protocolType);
        ByteBuf raw = Unpooled.buffer();
        // Head constant counts markers, head and CRC: 2 + 4 + 4 + 2 + 4 + 3 + 1 + 4 + 2 = 26; the
        // 2019 time adds 8 for 34; 1603 counts 2 fewer, 24.
        raw.writeInt(body.length + (v2019 ? 34 : protocolType == 1603 ? 24 : 26));
        raw.writeInt(7);
        raw.writeShort(msgId);
        raw.writeInt(centerId);
        // Version 1, 0, 0, encrypt flag 0 and key 0.
        raw.writeBytes(new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
        if (v2019) {
            raw.writeLong(1700000000L);
        }
        raw.writeBytes(body);
        // CRC over everything written so far, taken from the heap buffer's backing array up to
        // writerIndex.
        raw.writeShort(CrcUtil.crc16(Arrays.copyOf(raw.array(), raw.writerIndex())));
        ByteBuf wire = Unpooled.buffer().writeByte(0x5b);
        // Escapes head, body and CRC with the same pairs unframe reverses.
        for (byte b : bytes(raw)) {
            if (b == 0x5b || b == 0x5a) {
                wire.writeByte(0x5a).writeByte(b == 0x5b ? 1 : 2);
            } else if (b == 0x5d || b == 0x5e) {
                wire.writeByte(0x5e).writeByte(b == 0x5d ? 1 : 2);
            } else {
                wire.writeByte(b);
            }
        }
        return bytes(wire.writeByte(0x5d));
    }

    /** Plate 21, colour 1, data type 2, data length 4 and data, as in 0x9200 bodies. */
    protected static byte[] vehicleBody(String plate, int color, int dataType, byte[] data) {
        ByteBuf body = Unpooled.buffer();
        // Plate in GBK, zero-padded or cut to 21 bytes.
        body.writeBytes(Arrays.copyOf(plate.getBytes(CoderUtil.GBK), 21));
        body.writeByte(color).writeShort(dataType).writeInt(data.length).writeBytes(data);
        return bytes(body);
    }

    protected static String text(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        // Removes NUL padding, so an all-zero field reads as "".
        return new String(bytes, CoderUtil.GBK).replace("\0", "");
    }

    protected static byte[] bytes(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        // Releases the buffer, so callers must not use it afterwards.
        buf.release();
        return bytes;
    }
}
