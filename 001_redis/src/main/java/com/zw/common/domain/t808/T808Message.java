package com.zw.common.domain.t808;

import java.io.Serializable;

import lombok.Data;

/**
 * JT/T 808 message as F3 takes it: head and body.
 */
@Data
public class T808Message implements Serializable {
    private T808MsgHead msgHead;
    /**
     * Declared Object, so the reader has to know from msgHead what class it holds.
     */
    private Object msgBody;
}
