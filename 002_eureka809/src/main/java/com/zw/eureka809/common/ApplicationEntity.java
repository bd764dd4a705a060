package com.zw.eureka809.common;

import lombok.Data;

/**
 * What a main-link client logs in with: the slave-link address it names and the platform it
 * belongs to.
 */
@Data
public class ApplicationEntity {
    private String host;
    private Integer port;
    /**
     * centerId and plateId identify the platform that the logging-in client belongs to.
     */
    private Integer centerId;
    private String plateId;
    private Integer protocolType;
}
