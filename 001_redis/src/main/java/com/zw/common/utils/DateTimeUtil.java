/*
 * Converts between epoch timestamps and text in two fixed patterns, compact and readable; every
 * conversion to or from local time uses the JVM's default time zone.
 */
package com.zw.common.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {

    private static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter READABLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Integer division truncates, e.g. 1700000000999 ms gives 1700000000.
     */
    public static Long getNowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getNowTimeToyymmddhhmmss() {
        return LocalDateTime.now().format(COMPACT);
    }

    public static String getTimsStampToyymmddhhmmss(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(READABLE);
    }

    /** Whether the second timestamp falls on today's local date. */
    public static boolean isToday(Long seconds) {
        // A null timestamp is never today. Both the timestamp's date and today's date come from
        // the default zone, so the result follows that zone.
        return seconds != null && LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault())
                .toLocalDate().equals(LocalDate.now());
    }

    /** "yyyy-MM-dd HH:mm:ss" in local time to epoch milliseconds. */
    public static Long convertToTimestamp(String time) {
        // Throws DateTimeParseException when the text does not match the readable pattern exactly.
        return LocalDateTime.parse(time, READABLE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
