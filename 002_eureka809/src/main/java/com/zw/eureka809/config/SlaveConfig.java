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
     * Separate ports are kept for the 2011 protocols (port2013) and the 2019 ones (port2019).
     */
    private Integer port2013;
    private Integer port2019;
}
