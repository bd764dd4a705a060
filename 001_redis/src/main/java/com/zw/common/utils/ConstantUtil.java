package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstantUtil {

    private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

    /** Logs why a link failed; a reset by the peer is logged without its stack trace. */
    public static void linkErrorColse(String linkName, String channel, Throwable cause) {
        // String.valueOf turns a missing message into "null", so contains() is never called on
        // null.
        String message = cause == null ? "" : String.valueOf(cause.getMessage());
        // Only a reset by the peer leaves out the stack trace, and every other cause, or no cause,
        // is logged with its trace.
        if (message.contains("Connection reset by peer")) {
            log.error("{}[{}]连接异常:{}", linkName, channel, message);
        } else {
            log.error("{}[{}]连接异常:{}", linkName, channel, message, cause);
        }
    }
}
