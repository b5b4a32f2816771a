package jp.co.solnevan.mtl.camerancollage.async;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Simple worker pool, implemented blocking queue to prevent busy waiting
 *
 */
public class WorkerPool {

	private static BlockingQueue<Job> queue;
	private static Handler handler;

	static {
		queue = new LinkedBlockingQueue<Job>();

		// Three threads start when the class loads and loop forever.
		final int THREAD_COUNT = 3;
		for (int i = 0; i < THREAD_COUNT; i++) {
			Thread t = new Thread(new Worker());
			t.start();
		}

		// The handler binds to the looper of the thread that first loads this class. onComplete
		// runs on that thread, so the class must first be used from a thread with a looper.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Job job = (Job) msg.obj;
				job.onComplete();
			}

		};
	}

	/**
	 * Clear job from queue
	 */
	public static void clearQueue() {
		queue.clear();
	}

	/**
	 * Enqueue job
	 * @param job
	 */
	public static void enqueue(Job job) {
		// clear first item if queue is too long
		final int MAX_QUEUE_SIZE = 30;
		// Past 30 waiting jobs, the oldest is dropped before the new one is added. The queue
		// therefore holds at most about 31 jobs.
		if (queue.size() > MAX_QUEUE_SIZE) {
			try {
				queue.take();
			} catch (InterruptedException e) {
			}
		}

		queue.offer(job);
	}

	/**
	 * Simple worker
	 *
	 */
	static class Worker implements Runnable {
		public void run() {
			while (true) {
				try {
					// get job and execute
					Job job = queue.take();
					// If execute throws, onComplete is skipped and the worker moves on to the next
					// job.
					job.execute();

					// on complete
					Message msg = Message.obtain();
					msg.obj = job;
					handler.sendMessage(msg);
				} catch (Exception ignore) {
					// ignore
				}
			}
		}
	}

	/**
	 * To use worker pool, user should implement job interface
	 *
	 */
	public interface Job {
		public void execute();
		public void onComplete();
	}
}
