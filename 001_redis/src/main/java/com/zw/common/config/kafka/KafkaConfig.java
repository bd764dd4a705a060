/*
 * Binds kafka.* settings into nested consumer and producer holders and turns the consumer part
 * into client Properties for one group id. The nested holders are created at construction, so
 * their binding never meets null. buildKafkaProperty reads bootstrapServers and the consumer
 * values when it is called, so it must run after binding; an unset bootstrapServers makes
 * Properties.put throw a NullPointerException.
 */
package com.zw.common.config.kafka;

import lombok.Data;

import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Kafka settings, bound from kafka.*: consumers read the platforms' topics
 * (platformMessage-plateId), producers write instructs.
 */
@Component
@ConfigurationProperties(prefix = "kafka")
@Data
public class KafkaConfig {
    private String bootstrapServers;
    private Consumers consumers = new Consumers();
    private Producers producers = new Producers();

    @Data
    public static class Consumers {
        private String platformMessage;
        /**
         * Used only when the group has no committed offset: earliest starts from the oldest
         * retained record.
         */
        private String autoOffsetReset = "earliest";
        private int maxPollRecords = 500;
    }

    @Data
    public static class Producers {
        private String instruct;
    }

    /** Consumer settings of the group; offsets are committed by the consumer itself. */
    public Properties buildKafkaProperty(String groupId) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        // With auto commit off, a restart before a commit makes the group read the same records
        // again.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, consumers.getAutoOffsetReset());
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, consumers.getMaxPollRecords());
        // Keys and values are both read as strings, so producers on these topics must write
        // strings.
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        return properties;
    }
}
