package com.zw.eureka809.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.task.QuartScheduledService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each platform's Kafka topic up the main link, and the instructs logged to Kafka.
 */
public class KafkaPathTest extends AppTestSupport {

    /**
     * A Kafka broker must be listening here for these tests.
     */
    private static final String BROKER = "127.0.0.1:9092";
    /** Plate A12345, colour 2. */
    private static final String VEHICLE = "413132333435" + "000000000000000000000000000000" + "02";

    @Autowired
    private QuartScheduledService scheduledService;

    /** What F3 produces for a position of the given local time. */
    private String position(LocalDateTime time) {
        // msgID 4608 is 0x1200 and dataType 4610 is 0x1202; the date and time fields are repeated
        // from the given time.
        return "{\"desc\":{\"msgID\":4608,\"t809PlatId\":\"" + platId + "\"},\"data\":{\"msgHead\":{\"msgID\":4608,\"msgSN\":1},"
                + "\"msgBody\":{\"vehicleNo\":\"A12345\",\"vehicleColor\":2,\"dataType\":4610,\"data\":{\"gps\":{"
                + "\"locationTime\":\"" + time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\","
                + "\"year\":" + time.getYear() + ",\"month\":" + time.getMonthValue() + ",\"day\":" + time.getDayOfMonth()
                + ",\"hour\":" + time.getHour() + ",\"minute\":" + time.getMinute() + ",\"second\":" + time.getSecond()
                + ",\"lon\":116397128,\"lat\":39916527,\"vec1\":60,\"direction\":90}}}}}";
    }

    /**
     * A new producer is opened per call. Closing it at the end of the try waits for pending sends,
     * so the records are on the broker when this returns.
     */
    private void produce(String... values) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", BROKER);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
            for (String value : values) {
                producer.send(new ProducerRecord<>("platformMessage-" + platId, value));
            }
        }
    }

    @Test
    public void positionOfTheTopicGoesUpAs1202AndIsCountedIn1101() throws Exception {
        platform(4);
        login();
        // The empty and "null" records come first, so the real position still has to get through
        // after them. It is one minute in the future, so it is newer than the login.
        produce("", "null", position(LocalDateTime.now().plusMinutes(1)));
        // plate, data type 0x1202, length 36, encrypt 0, then day, month, year of the position
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "1202" + "00000024" + "00", 60);
        // A count of 1 shows that only the valid position was counted.
        superior.await("RECV main 0x1101 .* body=00000001", 20);
    }

    @Test
    public void theCountKeepsItsStartForTheDayAndStartsAgainOnANewDay() {
        // The nano time makes the plate unique, so the shared static map has no earlier entry for
        // it.
        String plate = "count-" + System.nanoTime();
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        SystemCache.addLoncationCount(plate);
        JSONObject count = SystemCache.LONCATION_COUNT_MAP.get(plate);
        count.put("beginTime", today);
        SystemCache.addLoncationCount(plate);
        assertEquals(today, (long) count.getLong("beginTime"));
        assertEquals(2, count.getIntValue("count"));
        // One second before today's start falls on yesterday, so the next add must reset the start
        // and set the count back to 1.
        count.put("beginTime", today - 1);
        SystemCache.addLoncationCount(plate);
        assertTrue(count.getLong("beginTime") >= today);
        assertEquals(1, count.getIntValue("count"));
        // The map is static, so the entry is removed to keep it out of other tests.
        SystemCache.LONCATION_COUNT_MAP.remove(plate);
    }

    @Test
    public void fivePositionsOlderThanTheLoginGoUpAsOne1203() throws Exception {
        platform(0);
        login();
        // One hour back places all five positions before the login.
        LocalDateTime old = LocalDateTime.now().minusHours(1);
        produce(position(old), position(old.plusSeconds(1)), position(old.plusSeconds(2)), position(old.plusSeconds(3)),
                position(old.plusSeconds(4)));
        // five positions of 36 bytes after the count
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "1203" + "000000B5" + "05", 60);
        assertEquals(false, superior.saw("RECV main 0x1200 .* body=" + VEHICLE + "1202"));
    }

    @Test
    public void recordsOfALoggedOutPlatformGoUpAfterTheNextLogin() throws Exception {
        platform(0);
        login();
        // Logging out first means the produced record finds no main link.
        logout();
        produce(position(LocalDateTime.now().plusMinutes(1)));
        Thread.sleep(5000);
        assertEquals(false, superior.saw("RECV main 0x1200"));
        // The platform is still open, so only the 0x1001 login is repeated, not the 3075 open.
        logIn(1);
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "1202", 60);
    }

    @Test
    public void everyFrameSentOrReceivedIsAnInstructRecord() throws Exception {
        platform(0);
        login();
        // Waiting for the slave login makes sure all four login frames have been exchanged.
        superior.await("RECV slave 0x9002", 10);
        Properties properties = new Properties();
        properties.put("bootstrap.servers", BROKER);
        // A group id unique to the platform, read from the earliest offset, sees the whole topic.
        properties.put("group.id", "it-instruct-" + platId);
        properties.put("auto.offset.reset", "earliest");
        List<String> instructs = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList("instruct"));
            long end = System.currentTimeMillis() + 30000;
            while (instructs.size() < 4 && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(java.time.Duration.ofMillis(500))) {
                    if (platId.equals(record.key())) {
                        // Each record is reduced to "isUp/msgId" so the result can be compared as
                        // text.
                        instructs.add(record.value().replaceAll(".*\"isUp\":(\\d).*\"msgId\":(\\d+).*", "$1/$2"));
                    }
                }
            }
        }
        // Sorting removes arrival order; the values sort as strings, so "0/36865" comes before
        // "0/4098".
        Collections.sort(instructs);
        // 0x1002 and 0x9001 received, 0x1001 and 0x9002 sent
        assertEquals("[0/36865, 0/4098, 1/36866, 1/4097]", instructs.toString());
    }

    @Test
    public void unpolledTopicMailsAnAlert() throws Exception {
        platform(0);
        login();
        // The last poll is made to look 400 s old before the status print runs.
        SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.put(platId, System.currentTimeMillis() / 1000 - 400);
        scheduledService.printPlatformInfo();
        smtp.await("subject=平台\\[" + centerId + "\\]转发数据疑是异常", 10);
    }
}
