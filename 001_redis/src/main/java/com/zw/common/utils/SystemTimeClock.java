/*
 * Supplies the current epoch time in whole seconds, truncated down.
 */
package com.zw.common.utils;

public class SystemTimeClock {

    public static Long nowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
