package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Answer to a travel record request (0x1504).
 */
@Data
public class UpTravelAck implements Serializable {
    private Integer commandType;
    /**
     * Raw record bytes; Lombok returns this array itself, so callers share it.
     */
    private byte[] traveldataInfo;
}
