/*
 * Carries only the message id of a JT/T 808 head.
 */
package com.zw.common.domain.t808;

import java.io.Serializable;

import lombok.Data;

/**
 * JT/T 808 message head.
 */
@Data
public class T808MsgHead implements Serializable {
    private Integer msgID;
}
