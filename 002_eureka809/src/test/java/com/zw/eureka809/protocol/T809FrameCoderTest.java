/*
 * Checks frame-level coding through the support class. A 0x1001 login is encoded for protocol 1
 * and a 0x1002 answer decoded. A 0x9101 body for 1012, read with the 2019 head, holds every marker
 * and escape byte, so escaping is checked, and a corrupted copy sent before the intact frame must
 * be dropped while the intact one still decodes. For 1603 the body is XOR-encrypted with the head
 * key, checked against the test's own cipher.
 */
package com.zw.eureka809.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchBreak;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Frame rules of JT/T 809: login and its answer, escaping, CRC, and the encrypted body of 1603.
 */
public class T809FrameCoderTest extends T809CoderTestSupport {

    @Test
    public void loginIsEncodedAndItsAnswerDecoded() {
        platform(1, 2101);
        T809Login login = new T809Login();
        login.setUserID("70001");
        login.setPassword("pwd12345");
        login.setDownLinkIp("10.0.0.8");
        login.setDownLinkPort(9001);
        // In the 2011 head the length field equals the full unescaped frame size.
        Frame frame = unframe(encode(message(0x1001, 2101, login)), false);
        assertEquals(0x1001, frame.msgId);
        assertEquals(2101, frame.centerId);
        assertEquals(0, frame.encryptFlag);
        assertEquals(frame.size, frame.length);
        // User id as a 4-byte integer, password 8, down-link ip 32, port 2.
        assertEquals(4 + 8 + 32 + 2, frame.body.readableBytes());
        assertEquals(70001, frame.body.readInt());
        assertEquals("pwd12345", text(frame.body, 8));
        assertEquals("10.0.0.8", text(frame.body, 32));
        assertEquals(9001, frame.body.readUnsignedShort());

        // Answer body: result byte 0, then verify code 0x12345678 in 4 bytes.
        List<T809Message> out = decode(1, frame(0x1002, 2101, 1, new byte[] {0, 0x12, 0x34, 0x56, 0x78}));
        assertEquals(0x1002, out.get(0).getMsgHead().getMsgID().intValue());
        LoginAck ack = (LoginAck) out.get(0).getMsgBody();
        assertEquals(0, ack.getResult().intValue());
        assertEquals(0x12345678, ack.getVerifyCode().intValue());
    }

    @Test
    public void escapedBytesAreRestoredAndFramesWithBadCrcDropped() {
        platform(1012, 2102);
        // The total gives bytes 5B 5D 5A 5E and the start time 00 00 00 5A 5B 5D 5E 01, so all
        // four escape pairs appear in that order on the wire.
        byte[] wire = encode(message(0x9101, 2102, totalSendBreak(0x5B5D5A5E, 0x5A5B5D5E01L)));
        assertTrue(CoderUtil.getHexBytes(wire).contains("5A015E015A025E02"));
        assertEquals(0x5B5D5A5E, unframe(wire, true).body.readInt());

        // The low byte of the message id (before any escaped byte) is changed, so the CRC fails.
        byte[] bad = wire.clone();
        // Index 10 is the second msgId byte after the marker, length and serial; XOR 3 turns 0x01
        // into 0x02, which is no marker value, so only the CRC breaks.
        bad[10] ^= 0x03;
        // The corrupted frame comes first, so the single result shows that the intact frame behind
        // it still decodes.
        List<T809Message> out = decode(1012, bad, wire);
        assertEquals(1, out.size());
        BranchBreak back = (BranchBreak) out.get(0).getMsgBody();
        assertEquals(0x5B5D5A5E, back.getDynamicInfoTotal().intValue());
        assertEquals(0x5A5B5D5E01L, back.getStartTime().longValue());
    }

    @Test
    public void body1603IsEncryptedWithTheHeadTimeAsKey() {
        T809PlatformParam param = platform(1603, 2103);
        T809Message msg = message(0x9101, 2103, totalSendBreak(7, 1700000000L));
        byte[] wire = encode(msg);
        Frame frame = unframe(wire, false);
        // 1603 counts its length as body + 24.
        assertEquals(frame.size - 2, frame.length);
        assertEquals(1, frame.encryptFlag);
        // The key in the head equals the message head's time.
        assertEquals(msg.getMsgHead().getTime().longValue(), frame.key);
        // 20 bytes: total 4, start time 8, end time 8.
        byte[] onWire = new byte[20];
        frame.body.readBytes(onWire);
        byte[] plain = bytes(Unpooled.buffer().writeInt(7).writeLong(1700000000L).writeLong(1700000600L));
        // The bytes on the wire must differ from the plain body, or the round trip below would
        // prove nothing.
        assertFalse(Arrays.equals(plain, onWire));
        assertArrayEquals(plain, xor(onWire, frame.key, param));

        BranchBreak back = (BranchBreak) decode(1603, wire).get(0).getMsgBody();
        assertEquals(7, back.getDynamicInfoTotal().intValue());
        assertEquals(1700000000L, back.getStartTime().longValue());
        assertEquals(1700000600L, back.getEndTime().longValue());
    }

    private static TotalSendBreak totalSendBreak(int total, long startTime) {
        TotalSendBreak body = new TotalSendBreak();
        body.setTotal(total);
        body.setStartTime(startTime);
        body.setEndTime(1700000600L);
        return body;
    }

    /** The standard's cipher: key = IA * (key % M) + IC, each byte XOR (key >> 20) & 0xFF. */
    private static byte[] xor(byte[] data, long key, T809PlatformParam param) {
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) {
            // The key is stepped before each byte and masked to 32 bits; e.g. from key 0 the first
            // step gives IC, 30000000, and 30000000 >> 20 = 28, so the first byte is XORed with
            // 28.
            key = (param.getIa() * (key % param.getM()) + param.getIc()) & 0xFFFFFFFFL;
            out[i] ^= (byte) (key >> 20);
        }
        return out;
    }
}
