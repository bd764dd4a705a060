/*
 * Encodes main-link vehicle messages, 0x1200 positions and 0x1400 warnings, and reads their bodies
 * byte by byte after unframe, comparing the 2011 head (protocol 1) with the 2019 head (1012). It
 * also decodes 0x9200, 0x9102 and 0x9103 frames built with frame, including 1603's external
 * vehicle id. Each test registers platforms with its own center ids. vehicle and gps supply a
 * fixed plate, colour 2 and one position, whose seconds vary so batch entries can be told apart.
 */
package com.zw.eureka809.protocol;

import static org.junit.Assert.assertEquals;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Vehicle messages: 0x1200 and 0x1400 bodies written in the 2011 and 2019 layouts, and 0x9200,
 * 0x9102 and 0x9103 bodies read back.
 */
public class T809VehicleCoderTest extends T809CoderTestSupport {

    /**
     * Its first character takes 2 bytes in GBK; text strips the NUL padding of the 21-byte field.
     */
    private static final String PLATE = "京A12345";

    @Test
    public void position1202IsEncodedIn2011And2019Form() {
        T809GpsInfo gpsInfo = new T809GpsInfo();
        gpsInfo.setGps(gps(15));
        platform(1, 3101);
        Frame frame = unframe(encode(message(0x1200, 3101, vehicle(0x1202, gpsInfo))), false);
        assertEquals(frame.size, frame.length);
        // 2011 data of 36 bytes: encrypt 1, day 1, month 1, year 2, time 3, lon 4, lat 4, vec1 2,
        // vec2 2, vec3 4, direction 2, altitude 2, state 4, alarm 4.
        ByteBuf b = vehicleHead(frame, 0x1202, 36);
        // Encrypt flag 0, then day 17 before month 5 and year.
        assertEquals(0, b.readByte());
        assertEquals(17, b.readByte());
        assertEquals(5, b.readByte());
        assertEquals(2024, b.readShort());
        // Hour 8, minute 30, second 15 as plain bytes (2019 uses BCD instead).
        assertEquals("081E0F", hex(b, 3));
        // Longitude comes before latitude in the 2011 layout.
        assertEquals(116397128, b.readInt());
        assertEquals(39916527, b.readInt());
        assertEquals(60, b.readShort());
        assertEquals(58, b.readShort());
        assertEquals(123456, b.readInt());
        assertEquals(90, b.readShort());
        assertEquals(44, b.readShort());
        assertEquals(3, b.readInt());
        assertEquals(1, b.readInt());

        platform(1012, 3102);
        frame = unframe(encode(message(0x1200, 3102, vehicle(0x1202, gpsInfo))), true);
        assertEquals(frame.size, frame.length);
        // Encrypt flag, data length 4, JT/T 808 location body 28, 3 x (platform id 11 + alarm 4).
        b = vehicleHead(frame, 0x1202, 1 + 4 + 28 + 45);
        assertEquals(0, b.readByte());
        // The 808 location body is alarm 4, state 4, lat 4, lon 4, altitude 2, speed 2, direction
        // 2 and BCD time 6, which makes 28; latitude now comes before longitude.
        assertEquals(28, b.readInt());
        assertEquals(1, b.readInt());
        assertEquals(3, b.readInt());
        assertEquals(39916527, b.readInt());
        assertEquals(116397128, b.readInt());
        assertEquals(44, b.readShort());
        // Speed reads 600 for vec1 60, ten times the given value.
        assertEquals(600, b.readShort());
        assertEquals(90, b.readShort());
        // Time in BCD, two-digit year first, ending in second 15.
        assertEquals("240517083015", hex(b, 6));
        // Three slots: the registered platform id with alarm 1, then two empty ids with alarm 0.
        assertEquals("PLAT0000001", text(b, 11));
        assertEquals(1, b.readInt());
        assertEquals("", text(b, 11));
        assertEquals(0, b.readInt());
        assertEquals("", text(b, 11));
        assertEquals(0, b.readInt());
    }

    @Test
    public void batch1203CarriesItsCountAndEveryPosition() {
        platform(1012, 3103);
        ReGpsInfo batch = new ReGpsInfo();
        for (int i = 0; i < 5; i++) {
            batch.addVehicleGps(gps(i));
        }
        // The same length that T809Manager announces for a 2019 resend: 1 + n * (50 + 28).
        ByteBuf b = vehicleHead(unframe(encode(message(0x1200, 3103, vehicle(0x1203, batch))), true), 0x1203, 1 + 5 * 78);
        assertEquals(5, b.readByte());
        for (int i = 0; i < 5; i++) {
            assertEquals(0, b.readByte());
            assertEquals(28, b.readInt());
            // Skips alarm through direction (22 bytes) to reach the BCD time, whose last two
            // digits equal i, and then skips the 45 slot bytes.
            b.skipBytes(22);
            assertEquals(String.format("2405170830%02d", i), hex(b, 6));
            b.skipBytes(45);
        }
    }

    @Test
    public void warning1402IsEncodedInThe2019Layout() {
        platform(1012, 3104);
        UpWarn warn = new UpWarn();
        warn.setWarnType(0x0002);
        warn.setWarnTime(1700000000L);
        warn.setStartTime(1700000010L);
        warn.setEndTime(1700000600L);
        warn.setPlatformId("DEST0000002");
        warn.setInfoContent("超速报警");
        // In this layout the body starts with the data type, not with plate and colour, which move
        // inside after the three times.
        ByteBuf b = unframe(encode(message(0x1400, 3104, vehicle(0x1402, warn))), true).body;
        byte[] content = "超速报警".getBytes(CoderUtil.GBK);
        assertEquals(0x1402, b.readUnsignedShort());
        // Platform id 11, warn type 2, three 8-byte times 24, plate 21 plus colour 1, destination
        // id 11, an info id 4, content length 4, content.
        assertEquals(11 + 2 + 24 + 22 + 11 + 4 + 4 + content.length, b.readInt());
        assertEquals("PLAT0000001", text(b, 11));
        assertEquals(2, b.readShort());
        assertEquals(1700000000L, b.readLong());
        assertEquals(1700000010L, b.readLong());
        assertEquals(1700000600L, b.readLong());
        assertEquals(PLATE, text(b, 21));
        assertEquals(2, b.readByte());
        assertEquals("DEST0000002", text(b, 11));
        assertEquals(0, b.readInt());
        assertEquals(content.length, b.readInt());
        assertEquals("超速报警", text(b, content.length));
    }

    @Test
    public void exchangeAck9207IsDecodedIn2011And2019Form() {
        platform(1, 3105);
        // 2011 0x9207 data is a single result byte; serial 7 comes from frame's head.
        T809Message msg = decode(1, frame(0x9200, 3105, 1, vehicleBody(PLATE, 2, 0x9207, new byte[] {1}))).get(0);
        assertEquals(7, msg.getMsgHead().getMsgSN().intValue());
        BranchVehicleInfo info = (BranchVehicleInfo) msg.getMsgBody();
        assertEquals(PLATE, info.getVehicleNo());
        assertEquals(2, info.getVehicleColor().intValue());
        assertEquals(0x9207, info.getDataType().intValue());
        assertEquals(1, info.getDataLength().intValue());
        assertEquals(1, ((ExchangeVehicleAck) info.getData()).getResult().intValue());

        platform(1012, 3106);
        // 2019 0x9207 data: source data type 2, source serial 4, result 1.
        byte[] data = bytes(Unpooled.buffer().writeShort(0x1207).writeInt(9).writeByte(0));
        info = (BranchVehicleInfo) decode(1012, frame(0x9200, 3106, 1012, vehicleBody(PLATE, 2, 0x9207, data))).get(0).getMsgBody();
        ExchangeVehicleAck ack = (ExchangeVehicleAck) info.getData();
        assertEquals(0x1207, ack.getSourceDataType().intValue());
        assertEquals(9, ack.getSourceMsgSn().intValue());
        assertEquals(0, ack.getResult().intValue());
    }

    @Test
    public void oilRepair9209IsDecodedWithItsExternalId() {
        platform(1603, 3107);
        // A 1603 0x9200 body starts with a 13-byte external vehicle id before the plate.
        ByteBuf body = Unpooled.buffer().writeBytes(Arrays.copyOf("EXT0000000001".getBytes(CoderUtil.GBK), 13))
                .writeBytes(vehicleBody(PLATE, 2, 0x9209, new byte[] {0}));
        BranchVehicleInfo info = (BranchVehicleInfo) decode(1603, frame(0x9200, 3107, 1603, bytes(body))).get(0).getMsgBody();
        assertEquals("EXT0000000001", info.getExternalVehicleId());
        assertEquals(PLATE, info.getVehicleNo());
        assertEquals(0x9209, info.getDataType().intValue());
        assertEquals(0, ((ExchangeVehicleAck) info.getData()).getResult().intValue());
    }

    @Test
    public void manageMsgs9102And9103AreDecoded() {
        platform(1012, 3108);
        // Data type, length 16, then start and end times of 8 bytes each.
        byte[] body = bytes(Unpooled.buffer().writeShort(0x9102).writeInt(16).writeLong(1700000000L).writeLong(1700086400L));
        DownManageMsgReq req = (DownManageMsgReq) decode(1012, frame(0x9102, 3108, 1012, body)).get(0).getMsgBody();
        assertEquals(0x9102, req.getDataType().intValue());
        assertEquals(16, req.getDataLength().intValue());
        assertEquals(1700000000L, req.getStartTime().longValue());
        assertEquals(1700086400L, req.getEndTime().longValue());

        // Count byte 2, then two entries of 14 bytes each (type 2, serial 4, time 8), matching the
        // length of 28.
        body = bytes(Unpooled.buffer().writeShort(0x9103).writeInt(28).writeByte(2)
                .writeShort(0x1201).writeInt(5).writeLong(1700000000L).writeShort(0x1202).writeInt(9).writeLong(1700000600L));
        ManageMsgSnInform inform = (ManageMsgSnInform) decode(1012, frame(0x9103, 3108, 1012, body)).get(0).getMsgBody();
        assertEquals(2, inform.getInformsList().size());
        SnInforms second = inform.getInformsList().get(1);
        assertEquals(0x1202, second.getDataType().intValue());
        assertEquals(9, second.getMsgSn().intValue());
        assertEquals(1700000600L, second.getTime().longValue());
    }

    @Test
    public void unknownDataTypesGetNoDataAndLeaveTheNextFrameIntact() {
        UpVehicleAck ack = new UpVehicleAck();
        ack.setResult(0);
        platform(1, 3109);
        // An unknown 2011 data type gives data length 0 and no data bytes, which vehicleHead
        // checks.
        vehicleHead(unframe(encode(message(0x1200, 3109, vehicle(0x12FF, ack))), false), 0x12FF, 0);
        platform(1012, 3110);
        // For 2019 the body holds just the type and a zero length.
        ByteBuf b = unframe(encode(message(0x1400, 3110, vehicle(0x14FF, ack))), true).body;
        assertEquals(0x14FF, b.readUnsignedShort());
        assertEquals(0, b.readInt());
        assertEquals(0, b.readableBytes());

        // The unknown type carries 3 data bytes; the next frame must still decode, so those bytes
        // are not read into it.
        List<T809Message> out = decode(1, frame(0x9200, 3109, 1, vehicleBody(PLATE, 2, 0x92FF, new byte[] {1, 2, 3})),
                frame(0x9200, 3109, 1, vehicleBody(PLATE, 2, 0x9208, new byte[] {0})));
        assertEquals(2, out.size());
        // Unknown data types decode to a plain MainModule.
        assertEquals(MainModule.class, ((BranchVehicleInfo) out.get(0).getMsgBody()).getData().getClass());
        BranchVehicleInfo next = (BranchVehicleInfo) out.get(1).getMsgBody();
        assertEquals(0x9208, next.getDataType().intValue());
        assertEquals(0, ((ExchangeVehicleAck) next.getData()).getResult().intValue());
    }

    private static MainVehicleInfo vehicle(int dataType, Object data) {
        MainVehicleInfo info = new MainVehicleInfo();
        info.setVehicleNo(PLATE);
        info.setVehicleColor(2);
        info.setDataType(dataType);
        info.setData(data);
        return info;
    }

    private static VehicleGps gps(int second) {
        VehicleGps gps = new VehicleGps();
        gps.setYear(2024);
        gps.setMonth(5);
        gps.setDay(17);
        gps.setHour(8);
        gps.setMinute(30);
        gps.setSecond(second);
        gps.setLon(116397128d);
        gps.setLat(39916527d);
        gps.setVec1(60);
        gps.setVec2(58);
        gps.setVec3(123456L);
        gps.setDirection(90);
        gps.setAltitude(44);
        gps.setState(3L);
        gps.setAlarm(1L);
        return gps;
    }

    /** Checks plate, colour, data type and data length, and returns the body at the data. */
    private static ByteBuf vehicleHead(Frame frame, int dataType, int length) {
        assertEquals(PLATE, text(frame.body, 21));
        assertEquals(2, frame.body.readByte());
        assertEquals(dataType, frame.body.readUnsignedShort());
        assertEquals(length, frame.body.readInt());
        // Remaining bytes must equal the length, so any trailing byte fails.
        assertEquals(length, frame.body.readableBytes());
        return frame.body;
    }

    private static String hex(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return CoderUtil.getHexBytes(bytes);
    }
}
