/*
 * Holds the answer flag, the GNSS position, the lens, size and type codes, and the photo bytes
 * together with their length.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Answer to a photo request (0x1502).
 */
@Data
public class TakePhotosAck implements Serializable {
    private Integer photoRspFlag;
    private VehicleGps gnssData;
    private Integer lensId;
    private Integer photoLen;
    private Integer sizeType;
    private Integer type;
    private byte[] photo;
}
