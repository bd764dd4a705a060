package com.zw.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * storage809Cache keeps every sent frame for the superior platform's resend requests.
 */
@Component
@ConfigurationProperties(prefix = "system")
@Data
public class SystemConfig {
    /**
     * Bound from system.storage809Cache; a primitive boolean, so frames are kept only when set to
     * true.
     */
    private boolean storage809Cache;
}
