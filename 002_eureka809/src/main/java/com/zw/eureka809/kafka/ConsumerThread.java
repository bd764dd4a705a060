/*
 * Consumes one platform's Kafka topic on its own thread and hands every well-formed Message to
 * PlatformMessageHandle. The constructor registers the runnable name with PublicVariable, and run
 * keeps polling while PublicVariable.checkGetKafkaMessage returns true for that same name. Before
 * each poll the loop stores a timestamp per plate in SystemCache. It calls
 * PublicVariable.closeT809SendStatus after repeated empty polls, on a polling error, when the
 * T809MessageQueue backlog passes 2000, and once more on exit.
 */
package com.zw.eureka809.kafka;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.message.Message;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerThread implements Runnable {
    private KafkaConsumer<String, String> kafkaConsumer;
    private Logger logger = LoggerFactory.getLogger(ConsumerThread.class);
    private PlatformMessageHandle handle;
    private Properties properties;
    private String topicName;
    private String plateId;
    private String runnableName;

    public ConsumerThread(KafkaConfig kafkaConfig,
                          String plateId,
                          PlatformMessageHandle handle,
                          String runnableName) {
        PublicVariable.setSendStatusBeing(runnableName);
        this.plateId = plateId;
        this.handle = handle;
        // The topic is the configured platform-message base name plus "-" and the plate id, and
        // buildKafkaProperty receives that topic prefixed with "paas_cloud_f3_", so each plate
        // gets its own topic.
        this.topicName = kafkaConfig.getConsumers().getPlatformMessage() + "-" + plateId;
        this.properties = kafkaConfig.buildKafkaProperty("paas_cloud_f3_" + topicName);
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        // The consumer is created inside run rather than in the constructor, so only the thread
        // running this object ever touches it, as KafkaConsumer is not thread-safe.
        kafkaConsumer = new KafkaConsumer<String, String>(properties);
        kafkaConsumer.subscribe(Arrays.asList(topicName));
        ConsumerRecords<String, String> records;
        int centerId=0;
        Integer queueCount = 0;
        Integer emptyCount = 0;
        Long workCount=0L;
        logger.info(">>>>>线程:[{}]开始消费:{}<<<<<", runnableName, topicName);
        while (PublicVariable.checkGetKafkaMessage(runnableName)) {
            try {
                //保存最后一次获取kafka消息的时间
                SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.put(plateId, SystemTimeClock.nowSecondTimestamp());
                records = kafkaConsumer.poll(50);
                // Offsets are committed right after the poll and before any record is handled, so
                // a record that later fails in handle is not delivered again.
                kafkaConsumer.commitSync();
                if (records.isEmpty()) {
                    //连续多次为空时关闭发送状态
                    if (++emptyCount > 10) {
                        PublicVariable.closeT809SendStatus(plateId);
                    }
                    TimeUnit.SECONDS.sleep(3);
                    continue;
                } else {
                    //重置
                    emptyCount = 0;
                }
                Iterator<ConsumerRecord<String, String>> iterator = records.iterator();
                while (iterator.hasNext()) {
                    ConsumerRecord<String, String> item = iterator.next();
                    try {
                        workCount++;
                        logger.info("{}接收Kafka消息:{}",runnableName,item.value());
                        // A blank value or the literal text "null" is skipped but still counted in
                        // queueCount by the finally.
                        if (StringUtils.isEmpty(item.value()) || "null".equals(item.value())) {
                            logger.debug("接收空消息异常，不处理");
                            continue;
                        }

                        Message message = JSON.parseObject(item.value(),Message.class);
                        // A message missing its data or desc is dropped without reaching the
                        // handler.
                        if (Objects.isNull(message) || Objects.isNull(message.getData()) || Objects.isNull(message.getDesc())) {
                            logger.debug("接收消息异常，不处理");
                            continue;
                        } else {
                            //处理消息
                            handle.handle(message);
                        }
                    } catch (Exception e) {
                        logger.error("[{}-{}]kafka-809转发消息异常:{}", plateId, centerId, e.getMessage(), e);
                    } finally {
                        // queueCount counts every record, whether it was handled, skipped or
                        // failed.
                        queueCount++;
                    }
                }
            } catch (Exception ex) {
                logger.error("[{}]kafka获取消息数据:{}", plateId, ex.getMessage(), ex);
                PublicVariable.closeT809SendStatus(plateId);
            } finally {
                //消费的消息超过1000条，获取队列
                if (queueCount > 1000) {
                    queueCount = T809MessageQueue.getQueueNewCount(plateId);
                    //判断消息积压是否超过2000
                    if (queueCount > 2000) {
                        PublicVariable.closeT809SendStatus(plateId);
                        logger.error("[{}-{}]超{}条缓存数据，暂停获取数据", plateId, centerId, queueCount);
                    }
                }
            }
        }

        // Once the loop condition turns false, the send status is closed and the consumer is
        // closed on this same thread.
        PublicVariable.closeT809SendStatus(plateId);
        kafkaConsumer.close();
        logger.info(">>>>>线程:[{}]结束消费:{},当次共获取条[{}]数据<<<<<", runnableName, topicName, workCount);
    }
}
