package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Free content of a basic information message.
 */
@Data
public class UpInfo implements Serializable {
    private String content;
    /**
     * Text and raw bytes are kept side by side; neither is derived from the other.
     */
    private byte[] bytes;
}
