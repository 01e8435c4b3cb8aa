/*
 * Builds three process-wide executors at class load, sized from the processor count. All three
 * share one thread factory, so the counter in thread names such as "Thread #1" runs across every
 * pool.
 */
package com.lk.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolManager {

	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	/**
	 * The core size is the processor count plus one, but at least 3: 4 processors give 5, while 1
	 * or 2 give 3.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1 > 3 ? CPU_COUNT + 1
			: 3;
	/**
	 * The maximum is twice the processor count plus one, or 5 on a single processor; 4 processors
	 * give 9.
	 */
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT > 1 ? CPU_COUNT * 2 + 1
			: 5;
	private static final long KEEP_ALIVE = 1L;
	private final static BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(
			128);
	private final static ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Thread #" + mCount.getAndIncrement());
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}
	};

	/**
	 * Threads beyond the core size start only once the 128-slot queue is full, and they exit after
	 * idling for one second. A task that arrives while the queue is full and the maximum number of
	 * threads is busy is dropped silently.
	 */
	public final static ExecutorService EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 
			KEEP_ALIVE, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY, new ThreadPoolExecutor.DiscardPolicy());

	/**
	 * With a SynchronousQueue, every task that finds no idle thread gets a new thread, and extra
	 * threads exit after 60 idle seconds.
	 */
	public static final ExecutorService CACHED_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE,
			60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), THREAD_FACTORY,
			new ThreadPoolExecutor.DiscardOldestPolicy());

	public final static ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(
			CORE_POOL_SIZE, THREAD_FACTORY, new ThreadPoolExecutor.DiscardPolicy());
}
