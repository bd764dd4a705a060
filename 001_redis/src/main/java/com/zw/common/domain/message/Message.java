package com.zw.common.domain.message;

import java.io.Serializable;

import lombok.Data;

/**
 * Envelope exchanged with F3: a description and the data it carries.
 */
@Data
public class Message implements Serializable {
    private MsgDesc desc;
    /**
     * Declared Object, so the reader has to know from desc what class data holds.
     */
    private Object data;
}
