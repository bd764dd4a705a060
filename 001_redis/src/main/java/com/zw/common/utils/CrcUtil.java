package com.zw.common.utils;

/**
 * JT/T 809's check code: CRC-16/CCITT, polynomial 0x1021, initial value 0xFFFF, no reflection.
 */
public class CrcUtil {

    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // When the top bit is set the register shifts left and is XORed with the
                // polynomial, and the mask on return drops the bits shifted above 16.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
