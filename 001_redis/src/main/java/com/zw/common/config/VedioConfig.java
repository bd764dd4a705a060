package com.zw.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The video resource server that video answers name.
 */
@Component
@ConfigurationProperties(prefix = "vedio")
@Data
public class VedioConfig {
    /**
     * Bound from vedio.checkResourceHost and vedio.checkResourcePort; both stay null when unset.
     */
    private String checkResourceHost;
    private Integer checkResourcePort;
}
