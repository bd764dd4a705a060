package com.zw.common.domain.t809;

import java.io.Serializable;

import lombok.Data;

/**
 * A JT/T 809 message: head and body.
 */
@Data
public class T809Message implements Serializable {
    private T809MsgHead msgHead;
    /**
     * Declared Object rather than T809MsgBody, so the compiler checks no body type.
     */
    private Object msgBody;
}
