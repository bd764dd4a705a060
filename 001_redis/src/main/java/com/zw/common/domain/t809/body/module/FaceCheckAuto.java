/*
 * Holds the comparison result, threshold, similarity and compare type, the photo type, and the
 * position and photo as raw byte arrays.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Face check result of a driver (0x1408).
 */
@Data
public class FaceCheckAuto implements Serializable {
    private Integer result;
    private Integer threshold;
    private Integer similarity;
    private Integer compareType;
    private byte[] position;
    private Integer photoType;
    private byte[] photo;
}
