/*
 * Decouples callers from Kafka. sendToInstruct stamps each instruct and offers it to a bounded
 * in-memory queue, and one daemon thread, started once injection is done, polls that queue and
 * hands each instruct to the producer. The queue is the only hand-off between caller threads and
 * the sender. The producer exists only after startSender has run. close interrupts the thread
 * first and then closes the producer.
 */
package com.zw.common.queue;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.instruct.DeviceInstruct;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Queues instructs and sends them, as JSON records keyed by platform id, to the instruct topic
 * from a thread of its own, so that the Netty threads that log them never wait for Kafka.
 */
@Component
public class KafkaProducerQueue {

    private static final Logger log = LoggerFactory.getLogger(KafkaProducerQueue.class);

    /**
     * Once 100000 instructs are waiting, offer fails and each further instruct is dropped rather
     * than blocking the caller.
     */
    private static final int CAPACITY = 100000;

    private final LinkedBlockingQueue<DeviceInstruct> queue = new LinkedBlockingQueue<>(CAPACITY);

    @Autowired
    private KafkaConfig kafkaConfig;

    private KafkaProducer<String, String> producer;

    private Thread sender;

    /** Drops the instruct when the queue is full. */
    public void sendToInstruct(DeviceInstruct instruct) {
        // The time is stamped when the instruct is queued, not when Kafka receives it, so queue
        // delay does not shift it.
        instruct.setTime(System.currentTimeMillis());
        if (!queue.offer(instruct)) {
            log.warn("指令队列已满,丢弃:{}", instruct.getInstruct());
        }
    }

    /** The producer connects on its first send. */
    @PostConstruct
    public void startSender() {
        Properties properties = new Properties();
        // Only the bootstrap servers and the String serializers are set here; every other setting
        // keeps the Kafka producer default.
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaConfig.getBootstrapServers());
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producer = new KafkaProducer<>(properties);
        String topic = kafkaConfig.getProducers().getInstruct();
        sender = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The timed poll returns null after an idle second, and the null check skips
                    // that round; an interrupt during the wait throws InterruptedException
                    // instead.
                    DeviceInstruct instruct = queue.poll(1, TimeUnit.SECONDS);
                    if (instruct != null) {
                        // Instructs with the same platform id share a record key, so the default
                        // partitioner puts them in the same partition, in queue order.
                        producer.send(new ProducerRecord<>(topic, instruct.getPlatformId(), JSON.toJSONString(instruct)));
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the while condition false, which ends the
                    // thread.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other failure is logged and the loop goes on with the next instruct; the
                    // failed instruct is not sent again.
                    log.error("发送指令到kafka异常:{}", e.getMessage(), e);
                }
            }
        }, "KAFKA-INSTRUCT-PRODUCER");
        // As a daemon, the sender does not keep the JVM running on its own.
        sender.setDaemon(true);
        sender.start();
    }

    @PreDestroy
    public void close() {
        // Interrupting first stops the loop; instructs still in the queue are then never sent.
        sender.interrupt();
        producer.close();
    }
}
