package com.zw.eureka809.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "system.slave")
@Data
public class SlaveConfig {

    /**
     * Host for the slave link, bound from system.slave.host.
     */
    private String host;
    /**
     * Separate ports are kept for the 2013 and 2019 protocol variants.
     */
    private Integer port2013;
    private Integer port2019;
}
