/*
 * Runs Runnables on one shared, lazily created pool of low-priority worker threads and returns a
 * TaskFuture handle for each. A BackgroundTask computes its result in doInTask on a pool thread.
 * It then passes the result to callback, either on the thread of a supplied Handler or directly on
 * the worker, and skips delivery once cancel has been called. Such a task is its own TaskFuture,
 * so postTask returns it for the caller to cancel or poll.
 */
package com.obvalin.rongtalk.utils;

import android.os.Handler;

import com.obvalin.rongtalk.App;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务管理类
 * 
 */
public class BackgroundTaskManager {

	private static BackgroundTaskManager instance;

	private final Executor executor;

	private final Handler mainHandler;

	/**
	 * The lock is taken only while no instance exists, and the second null check stops two racing
	 * threads from each creating a pool.
	 */
	public static BackgroundTaskManager getManager() {
		if (instance == null) {
			synchronized (BackgroundTaskManager.class) {
				if (instance == null) {
					instance = new BackgroundTaskManager();
				}
			}
		}
		return instance;
	}

	private BackgroundTaskManager() {
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		// The pool has two core threads and at most four. Because the queue has no bound, tasks
		// beyond the two busy core threads wait in the queue rather than starting extra threads.
		executor = new ThreadPoolExecutor(2, 4, 5, TimeUnit.SECONDS, queue, new NamedThreadFactory(getTag()));
		mainHandler = App.mainHandler();
	}

	/**
	 * 在后台线程中执行任务
	 * 
	 * @param task 任务内容;
	 * @return 返回可以停止的任务句柄，可为null，表示传入的任务本身为空；
	 */
	public TaskFuture postTask(Runnable task) {
		if (task == null) {
			return null;
		}
		executor.execute(task);
		// A cancellable handle comes back only when the task itself implements TaskFuture.
		// Otherwise the handle ignores cancel and reports done even while the task is still
		// queued.
		return task instanceof TaskFuture ? (TaskFuture)task : new NullTaskFuture();
	}

	/**
	 * 未实现，不执行任务
	 * 
	 * @param backgroundTask 后台任务内容
	 * @param callback 任务完成后的结果处理
	 * @return 始终返回null
	 */
	public <T> TaskFuture postTask(final Runnable backgroundTask, TaskCallback<T> callback) {
		return null;
	}

	/** 内存不足时清理缓存 */
	public void onLowMemory() {
		clear();
	}

	public void clear() {

	}

	public String getTag() {
		return "BackgroundRunnable";
	}

	static class NamedThreadFactory implements ThreadFactory {

		private final AtomicInteger threadNumber = new AtomicInteger(1);

		private final String namePrefix;

		public NamedThreadFactory(String name) {
			namePrefix = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread td = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
			if (td.getPriority() != Thread.MIN_PRIORITY) {
				td.setPriority(Thread.MIN_PRIORITY);
			}
			return td;
		}

	}

	public class NullTaskFuture implements TaskFuture {

		@Override
		public void cancel() {
		}

		@Override
		public boolean isDone() {
			return true;
		}
	}

	public interface TaskCallback<T> {
		public void callback(T result);
	}

	public interface TaskFuture {
		public void cancel();

		public boolean isDone();
	}

	/**
	 * 可支持返回一个结果对象给任务发起时指定的线程；
	 */
	public static abstract class BackgroundTask<T> implements TaskCallback<T>, TaskFuture, Runnable {

		boolean cancelled = false;

		boolean done = false;

		Handler handler;

		public BackgroundTask() {
		}

		/**
		 * @param handler 指定回调处理的线程消息队列；
		 */
		public BackgroundTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public final void run() {
			// A task that is posted twice, or cancelled before a worker picks it up, does nothing.
			if (cancelled || done) {
				return;
			}

			final T result = doInTask();
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Cancellation is checked again here because cancel may come after the
						// result was posted but before the Handler thread runs it.
						if (!cancelled) {
							callback(result);
						}
					}
				});
			} else {
				if (!cancelled) {
					callback(result);
				}
			}
			// Set once the callback has been posted, not once it has run, so isDone can be true
			// while a Handler callback is still pending.
			done = true;
		}

		/**
		 * 重写以执行异步任务
		 */
		public abstract T doInTask();

		/**
		 * 重写以处理ui results
		 * 
		 * @param result
		 */
		@Override
		public void callback(T result) {

		}

		@Override
		public final void cancel() {
			this.cancelled = true;
		}

		@Override
		public final boolean isDone() {
			return done;
		}
	}
}
