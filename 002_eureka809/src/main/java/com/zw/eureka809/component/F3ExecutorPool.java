/*
 * Wraps a ThreadPoolExecutor so each task runs under its given thread name and its exceptions are
 * logged instead of lost. The pool thread's own name is put back afterwards.
 */
package com.zw.eureka809.component;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the service's long-lived workers, each on a pool thread named after it while it runs.
 */
public class F3ExecutorPool {

    private static final Logger log = LoggerFactory.getLogger(F3ExecutorPool.class);

    private final ThreadPoolExecutor executor;

    public F3ExecutorPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueCapacity) {
        // With a bounded queue, threads beyond the core count start only once the queue is full,
        // and execute throws RejectedExecutionException when both queue and maximum are full.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity));
    }

    public void executeRunnable(String name, Runnable runnable) {
        executor.execute(() -> {
            Thread thread = Thread.currentThread();
            String poolName = thread.getName();
            thread.setName(name);
            try {
                runnable.run();
            } catch (Exception ex) {
                log.error("线程{}异常:{}", name, ex.getMessage(), ex);
            } finally {
                // Restoring the name keeps it from leaking into the next task that reuses this
                // pool thread.
                thread.setName(poolName);
            }
        });
    }
}
