package com.zw.common.paasenum;

/**
 * Where F3 routes a message.
 */
public enum MessageSendTypeEnum {
    /**
     * value is the number that stands for the route, and TO_FLINK is the only route defined.
     */
    TO_FLINK(1);

    public final int value;

    MessageSendTypeEnum(int value) {
        this.value = value;
    }
}
