package com.zw.common.domain.t809;

import java.io.Serializable;

import lombok.Data;

/**
 * Link status of a platform sent to F3 (link type 1 main, 2 slave).
 */
@Data
public class PlatformStatusInfoVto implements Serializable {
    private String platformId;
    private String platformName;
    /**
     * 1 is the main link and 2 the slave link; no other value is defined here.
     */
    private Integer linkType;
    private Integer linkStatus;
}
