/*
 * Runs ProfileTasks on a shared thread pool whose queue orders them by ProfileTask.compareTo, so
 * lower priority numbers run first.
 */
package com.jalvezo.profileservice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileWorkManager {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private BlockingQueue<Runnable> workQueue;
    private ExecutorService executor;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ProfileWorkManager #" + threadNumber.getAndIncrement());
        }
    };

    public ProfileWorkManager() {
        // PriorityBlockingQueue is unbounded, with 128 only as its initial capacity, so offers
        // never fail and the pool never grows past CORE_POOL_SIZE threads.
        workQueue = new PriorityBlockingQueue<>(128);
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 30, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    /**
     * execute() queues the task itself, so it stays Comparable; submit() would wrap it in a
     * FutureTask that the priority queue cannot compare.
     */
    public void execute(ProfileTask task) {
        executor.execute(task);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
