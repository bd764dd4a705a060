package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the JT/T 809 field types: big-endian unsigned numbers, fixed-length GBK and
 * ASCII strings padded with 0x00, and BCD digits.
 */
public class CoderUtil {

    public static final Charset GBK = Charset.forName("GBK");

    /** Plate numbers take 21 bytes. */
    public static final int VEHICLE_NO_LENGTH = 21;

    public static Integer getByte(ByteBuf in) {
        // The read is unsigned, so a byte 0xFF gives 255, not -1.
        return (int) in.readUnsignedByte();
    }

    public static Integer getShort(ByteBuf in) {
        // The read is unsigned, so 0xFFFF gives 65535.
        return in.readUnsignedShort();
    }

    public static Integer getInt(ByteBuf in) {
        // The read is signed, so 0xFFFFFFFF gives -1, and callers that need an unsigned value mask
        // the result with 0xFFFFFFFFL.
        return in.readInt();
    }

    public static Long getLong(ByteBuf in) {
        return in.readLong();
    }

    public static String getGBKString(ByteBuf in, int length) {
        return getString(in, length, GBK);
    }

    public static String getASCIIString(ByteBuf in, int length) {
        return getString(in, length, StandardCharsets.US_ASCII);
    }

    /**
     * GBK covers ASCII, so one decoding serves fields that may hold either.
     */
    public static String getGbkOrAsciiStringBy(ByteBuf in, int length) {
        return getGBKString(in, length);
    }

    /**
     * Reads length BCD bytes as their digits, e.g. 0x20 0x12 0x31 gives "201231".
     */
    public static String getBCDDate(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        StringBuilder digits = new StringBuilder();
        for (byte b : bytes) {
            // Each nibble is appended as a decimal number, so for valid BCD each byte gives two
            // digits, but a nibble above 9 appends two characters, e.g. 0xA gives "10".
            digits.append((b >> 4) & 0x0F).append(b & 0x0F);
        }
        return digits.toString();
    }

    public static byte[] stringToBcd(String digits) {
        String text = digits == null ? "" : digits;
        // Odd lengths get a leading 0, e.g. "123" gives 0x01 0x23, and null or empty input gives
        // an empty array.
        if (text.length() % 2 != 0) {
            text = "0" + text;
        }
        byte[] bcd = new byte[text.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) ((Character.digit(text.charAt(2 * i), 16) << 4) | Character.digit(text.charAt(2 * i + 1), 16));
        }
        return bcd;
    }

    public static String getHexBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking makes negative bytes print as two hex digits, e.g. -1 gives "FF", and a
                // null array gives "".
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    public static String getStringByBytes(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, GBK);
    }

    public static byte[] GBKStringToBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(GBK);
    }

    /** GBK bytes cut or padded with 0x00 at the end to length. */
    public static byte[] GBKStringToBytesByLen(String text, int length) {
        // copyOf keeps the first length bytes of a longer value, so the cut can fall inside a
        // two-byte GBK character.
        return Arrays.copyOf(GBKStringToBytes(text), length);
    }

    /** GBK bytes cut to length or padded with 0x00 in front. */
    public static byte[] GBKStringFront0ToBytesByLen(String text, int length) {
        return padFront(GBKStringToBytes(text), length);
    }

    public static byte[] ASCIIToBytesByLen(String text, int length) {
        // A null text gives length bytes of 0x00.
        return Arrays.copyOf(text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII), length);
    }

    /** ASCII bytes cut to length or padded with 0x00 in front. */
    public static byte[] asciioPreBytesByLen(String text, int length) {
        return padFront(text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII), length);
    }

    public static byte[] GBKVehicleNoToBytes(String vehicleNo) {
        return GBKStringToBytesByLen(vehicleNo, VEHICLE_NO_LENGTH);
    }

    private static byte[] padFront(byte[] bytes, int length) {
        // Too long a value keeps its first length bytes, the same as the end-padded forms.
        if (bytes.length >= length) {
            return Arrays.copyOf(bytes, length);
        }
        byte[] padded = new byte[length];
        // The bytes are right-aligned, e.g. "AB" to length 4 gives 00 00 41 42.
        System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
        return padded;
    }

    /** Reads length bytes and drops the 0x00 padding. */
    private static String getString(ByteBuf in, int length, Charset charset) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        int end = length;
        // Trailing zeros are dropped first, then leading ones, so a field of only 0x00 gives "",
        // and front padding is removed as well as end padding.
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        int start = 0;
        while (start < end && bytes[start] == 0) {
            start++;
        }
        return new String(bytes, start, end - start, charset);
    }
}
