package com.zw.common.utils;

public class T809ConstantUtil {

    /**
     * The protocol types that follow JT/T 809-2019 (the types that T809DataEncoder hands to its 2019
     * factories).
     */
    public static boolean get2019ProtocolType(Integer protocolType) {
        // A missing protocol type is treated as not 2019.
        if (protocolType == null) {
            return false;
        }
        switch (protocolType) {
            case 100:
            case 1011:
            case 1012:
            case 1013:
            case 1091:
                return true;
            default:
                return false;
        }
    }
}
