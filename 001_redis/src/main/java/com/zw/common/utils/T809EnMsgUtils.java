package com.zw.common.utils;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.VehicleGps;

import io.netty.buffer.ByteBuf;

/**
 * Writes vehicle positions in the layouts of JT/T 809.
 */
public class T809EnMsgUtils {

    /** 11-byte platform id plus 4-byte alarm, three times in the 2019 GNSS_DATA. */
    private static final int PLATFORM_ALARM_COUNT = 3;

    /**
     * 2011 GNSS_DATA, 36 bytes: encrypt flag, date (day, month, 2-byte year), time, longitude and
     * latitude in 1e-6 degrees, satellite and recorder speed, mileage, direction, altitude, status
     * and alarm.
     */
    public static void setVesion2011Gps(VehicleGps gps, ByteBuf out) {
        // Null fields are written as 0, so every field keeps its width and the block stays 36
        // bytes.
        out.writeByte(value(gps.getExcrypt()));
        out.writeByte(value(gps.getDay()));
        out.writeByte(value(gps.getMonth()));
        // The year is written in full in two bytes, unlike the two BCD digits of the 2019 layout.
        out.writeShort(value(gps.getYear()));
        out.writeByte(value(gps.getHour()));
        out.writeByte(value(gps.getMinute()));
        out.writeByte(value(gps.getSecond()));
        // intValue drops any fraction, so longitude and latitude must already be in 1e-6 degrees.
        out.writeInt(gps.getLon() == null ? 0 : gps.getLon().intValue());
        out.writeInt(gps.getLat() == null ? 0 : gps.getLat().intValue());
        out.writeShort(value(gps.getVec1()));
        out.writeShort(value(gps.getVec2()));
        // Mileage, status and alarm hold 32-bit unsigned values in longs, and the int cast keeps
        // their low 32 bits unchanged on the wire.
        out.writeInt((int) value(gps.getVec3()));
        out.writeShort(value(gps.getDirection()));
        out.writeShort(value(gps.getAltitude()));
        out.writeInt((int) value(gps.getState()));
        out.writeInt((int) value(gps.getAlarm()));
    }

    /**
     * 2019 GNSS_DATA: encrypt flag, length of the position data, the position as the JT/T 808
     * location body (alarm, status, latitude, longitude, altitude, speed in 0.1 km/h, direction,
     * BCD time yyMMddHHmmss), then three platform ids with their alarm states: this platform's
     * id with the vehicle's alarm, the other two empty.
     */
    public static void setVesion2019Gps(VehicleGps gps, ByteBuf out, T809PlatformParam platformParam) {
        out.writeByte(value(gps.getExcrypt()));
        // The length is written as given, and nothing here compares it with the bytes that follow.
        out.writeInt(gps.getDataLength());
        out.writeInt((int) value(gps.getAlarm()));
        out.writeInt((int) value(gps.getState()));
        out.writeInt(gps.getLat() == null ? 0 : gps.getLat().intValue());
        out.writeInt(gps.getLon() == null ? 0 : gps.getLon().intValue());
        out.writeShort(value(gps.getAltitude()));
        // vec1 is taken as km/h and scaled to 0.1 km/h, e.g. 60 becomes 600.
        out.writeShort(value(gps.getVec1()) * 10);
        out.writeShort(value(gps.getDirection()));
        // The year keeps two digits, e.g. 2019 gives 19, and the twelve digits become six BCD
        // bytes.
        out.writeBytes(CoderUtil.stringToBcd(String.format("%02d%02d%02d%02d%02d%02d", value(gps.getYear()) % 100,
                value(gps.getMonth()), value(gps.getDay()), value(gps.getHour()), value(gps.getMinute()), value(gps.getSecond()))));
        for (int i = 0; i < PLATFORM_ALARM_COUNT; i++) {
            // Each platform id takes 11 ASCII bytes padded with 0x00 at the end, and the second
            // and third ids are all zeros with alarm 0.
            out.writeBytes(CoderUtil.ASCIIToBytesByLen(i == 0 ? platformParam.getPlatformId() : null, 11));
            out.writeInt(i == 0 ? (int) value(gps.getAlarm()) : 0);
        }
    }

    private static int value(Integer number) {
        return number == null ? 0 : number;
    }

    private static long value(Long number) {
        return number == null ? 0L : number;
    }
}
