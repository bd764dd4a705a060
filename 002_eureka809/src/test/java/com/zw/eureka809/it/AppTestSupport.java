package com.zw.eureka809.it;

import static org.junit.Assert.assertEquals;

import com.zw.eureka809.Eureka809Application;
import com.zw.eureka809.manager.T809Manager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The running application against the services of scripts/services.sh and the stand-ins: F3 and the
 * SMTP sink for all tests, a superior platform per test. Ports and the database (zw809_test) differ
 * from the README's start so both can run at once, and the platforms that the service loads are the
 * tests' own.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {Eureka809Application.class, AppTestSupport.HeldTasks.class},
        webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/zw809_test",
        "f3eurekaprotocol.ribbon.listOfServers=127.0.0.1:28080", "spring.mail.port=22525",
        "system.slave.port2013=28013", "system.slave.port2019=28019", "scheduled.sxUpTotalSendBackMsg=*/5 * * * * *"})
public abstract class AppTestSupport {

    protected static final int F3_PORT = 28080;
    // Each platform gets a fresh port, which also serves as its center id, so no two platforms of
    // one JVM share either.
    private static final AtomicInteger NEXT = new AtomicInteger(29001);
    /** Platform ids of this run, apart from earlier runs' topics and Redis keys. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Held by a login. While the main link waits for the 0x1002 answer, the service closes it when
     * anything tries to send on it, and a run of the reconnection task
     * (QuartScheduledService.reconnectionMainLink, every 30 s) closes it and dials again. So the
     * reconnection task and the count task (sendLocountCount, which sends 0x1101 or 0x9101) wait
     * until the login is done.
     */
    private static final ReentrantLock LOGGING_IN = new ReentrantLock();
    // Matched against the names of the @Scheduled methods.
    private static final List<String> HELD_TASKS = Arrays.asList("reconnectionMainLink", "sendLocountCount");

    /** The scheduler of the @Scheduled tasks, the held tasks behind LOGGING_IN. */
    @TestConfiguration
    static class HeldTasks {
        @Bean
        public TaskScheduler taskScheduler() {
            // Both entry points are wrapped: fixed-delay tasks and trigger (cron) tasks.
            return new ThreadPoolTaskScheduler() {
                @Override
                public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delay) {
                    return super.scheduleWithFixedDelay(held(task), delay);
                }

                @Override
                public ScheduledFuture<?> schedule(Runnable task, Trigger trigger) {
                    return super.schedule(held(task), trigger);
                }

                private Runnable held(Runnable task) {
                    // Every scheduled task is assumed to be a ScheduledMethodRunnable; any other
                    // Runnable would fail this cast.
                    if (!HELD_TASKS.contains(((ScheduledMethodRunnable) task).getMethod().getName())) {
                        return task;
                    }
                    return () -> {
                        // A held task waits for a running login rather than skipping its run.
                        LOGGING_IN.lock();
                        try {
                            task.run();
                        } finally {
                            LOGGING_IN.unlock();
                        }
                    };
                }
            };
        }
    }

    protected static Stub f3;
    protected static Stub smtp;

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    protected T809Manager t809Manager;

    /** A superior platform stand-in of this test, and its platform row's id and center id. */
    protected Stub superior;
    protected String platId;
    protected int centerId;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Static and checked for null, so the F3 and SMTP servers start once per JVM even though
        // @BeforeClass runs for every test class.
        if (f3 == null) {
            f3 = new Stub("F3Stub", F3_PORT);
            smtp = new Stub("SmtpSink", 22525);
        }
    }

    @After
    public void closePlatform() throws Exception {
        // The platform is closed (3331) before its row is deleted, so the service drops its links
        // first.
        if (platId != null) {
            post(3331, platId);
            jdbc.update("DELETE FROM zw_m_809_setting WHERE id = ?", platId);
        }
        if (superior != null) {
            superior.close();
        }
    }

    /** A platform row pointing at a new superior-platform stand-in. */
    protected void platform(int protocolType, Object... superiorArgs) throws Exception {
        int port = NEXT.getAndIncrement();
        platId = "it" + RUN + "-" + port;
        centerId = port;
        // Clears a leftover row of the same id so the insert cannot fail on it.
        jdbc.update("DELETE FROM zw_m_809_setting WHERE id = ?", platId);
        jdbc.update("INSERT INTO zw_m_809_setting (id, platform_name, center_id, platform_id, protocol_type, ip, port,"
                + " user_name, password) VALUES (?, ?, ?, '12345678901', ?, '127.0.0.1', ?, '7001', 'pw7001')",
                platId, "superior " + port, centerId, protocolType, port);
        // "--port" and the port go first, followed by the test's own arguments.
        Object[] args = new Object[superiorArgs.length + 2];
        args[0] = "--port";
        args[1] = port;
        System.arraycopy(superiorArgs, 0, args, 2, superiorArgs.length);
        superior = new Stub("SuperiorPlatform", args);
    }

    /** Opens the platform (3075) and logs its main link in (4097), as F3 does. */
    protected void login() throws Exception {
        post(3075, platId);
        logIn(1);
        awaitColumn("main_status", 1);
    }

    /**
     * Logs the main link in (4097) and waits for the main status the answer gives, the reconnection
     * task held off meanwhile; returns the 0x1001 that the superior platform got.
     */
    protected String logIn(int mainStatus) throws Exception {
        // The lock spans the post and the wait, so neither held task can close the main link
        // halfway through the login.
        LOGGING_IN.lock();
        try {
            post(4097, platId);
            String login = superior.await("RECV main 0x1001", 20);
            // For example, 1 for an accepted login, or 5 when the password is refused.
            awaitEquals(mainStatus, () -> t809Manager.getT809PlatformParamByPlateId(platId).getMainStatus());
            return login;
        } finally {
            LOGGING_IN.unlock();
        }
    }

    /** Logs the main link out (4099) and waits until the service has let go of its channel. */
    protected void logout() throws Exception {
        post(4099, platId);
        superior.await("MAIN closed", 10);
        awaitEquals(true, () -> t809Manager.getT809PlatFormByPlatId(platId).getMainClient() == null);
    }

    protected ResponseEntity<String> post(int msgId, String plat) {
        // The same msgID goes in the desc and in the message head: 3075 opens, 4097 logs in, 4099
        // logs out, 3331 closes.
        return postMsg("{\"desc\":{\"msgID\":" + msgId + ",\"t809PlatId\":\"" + plat + "\"},\"data\":{\"msgHead\":{\"msgID\":"
                + msgId + "}}}");
    }

    /** F3 asking for a 0x1200 message with the given body. */
    protected ResponseEntity<String> post1200(String body) {
        // 4608 is 0x1200.
        return postMsg("{\"desc\":{\"msgID\":4608,\"t809PlatId\":\"" + platId + "\"},\"data\":{\"msgHead\":{\"msgID\":4608},"
                + "\"msgBody\":" + body + "}}");
    }

    protected ResponseEntity<String> postMsg(String msg) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("msg", msg);
        return rest.postForEntity("/receivef3/message", form, String.class);
    }

    protected void awaitColumn(String column, int value) throws Exception {
        // The column is pasted into the SQL, so only constant names may be passed.
        awaitEquals(value, () -> jdbc.queryForObject("SELECT " + column + " FROM zw_m_809_setting WHERE id = ?",
                Integer.class, platId));
    }

    protected static void awaitEquals(Object expected, Callable<Object> actual) throws Exception {
        // Polls every 100 ms for up to 20 s. The final assertEquals reports the last value seen.
        long end = System.currentTimeMillis() + 20000;
        // expected must not be null, since equals is called on it.
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.call());
    }
}
