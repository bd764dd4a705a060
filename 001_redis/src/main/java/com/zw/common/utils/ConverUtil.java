package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * Hex text of buffers for logs and instructs.
 */
public class ConverUtil {

    /** The readable bytes of buf; the reader index does not move. */
    public static String getHexBuf(ByteBuf buf) {
        // hexDump writes lower case, so upper-casing it matches the output of
        // CoderUtil.getHexBytes.
        return ByteBufUtil.hexDump(buf).toUpperCase();
    }

    public static String getHexBytes(byte[] bytes) {
        return CoderUtil.getHexBytes(bytes);
    }
}
