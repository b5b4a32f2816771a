/*
 * Runs queued jobs one after another on a background worker thread, through one shared instance.
 * schedule adds a job and its delay to the queue under QUEUE_LOCK, then makes sure a worker is
 * alive. The worker polls jobs and runs zero-delay jobs itself. Delayed jobs go to a shared Timer,
 * which re-queues them with zero delay once the wait is over. When the worker finds the queue
 * empty, it clears the worker reference and exits, so the next schedule call starts a new thread.
 */
package jp.co.solnevan.mtl.camerancollage.task;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Job 実行クラスです
 */
public class TaskScheduler {

	/**
	 * Pairs a job with its wait in milliseconds; a delay of 0 means the worker runs it as soon as
	 * it is polled.
	 */
	private class PendingJob {
		public PendingJob(Job job, long delayMillis) {
			this.job = job;
			this.delayMillis = delayMillis;
		}
		Job job;
		long delayMillis;
	}

	private class WorkerThread extends Thread {
        @Override
        public void run() {
        	for (;;) {
        		PendingJob pendingJob;
        		// Polling and clearing the reference happen together under WORKER_LOCK. The worker
        		// == this check stops an exiting thread from clearing a newer worker that
        		// ensureWorkerRunning may already have put in its place.
        		synchronized (WORKER_LOCK) {
        			synchronized (QUEUE_LOCK) {
        				pendingJob = pendingJobs.poll();
        			}
        			if (pendingJob == null && worker == this) {
        				worker = null;
        			}
        		}
        		if (pendingJob == null) {
    				// タスクが無ければ終了
        			break;
        		}
    			final PendingJob finalPendingJob = pendingJob;
				if (pendingJob.job != null) {
        			if (0 == pendingJob.delayMillis) {
        				// The job runs on the worker thread, so the next queued job waits until
        				// execute returns.
        				pendingJob.job.execute();
    				} else {
    					// The timer thread never runs the job itself: after the delay the job is
    					// queued again with zero delay, so it still executes on a worker thread.
    					// All delayed jobs share one Timer.
    					delayTimer.schedule(new TimerTask() {
    			            @Override
    			            public void run() {
    			            	schedule(finalPendingJob.job);
    			            }
    			        }, pendingJob.delayMillis);
    				}
        		}
        	}
        }
	}

	public interface Job {
		void execute();
	}

	private WorkerThread worker;

	private final Timer delayTimer = new Timer();

	private Queue<PendingJob> pendingJobs = new LinkedBlockingQueue<PendingJob>();

	private static final Object INSTANCE_LOCK = new Object();
	private static final Object WORKER_LOCK = new Object();
	private static final Object QUEUE_LOCK = new Object();
	/**
	 * Created lazily by getInstance under INSTANCE_LOCK, so concurrent first calls still get the
	 * same instance.
	 */
	private static TaskScheduler instance;

	protected TaskScheduler() {
	}

	public static TaskScheduler getInstance() {
		synchronized (INSTANCE_LOCK) {
    		if (instance == null) {
    			instance = new TaskScheduler();
    		}
    		return instance;
		}
	}
	
	private void ensureWorkerRunning() {
		synchronized (WORKER_LOCK) {
            // A worker that ended without clearing the field, for example because a job threw out
            // of execute, is replaced because isAlive returns false.
            if (worker == null || !worker.isAlive()) {
                worker = new WorkerThread();
                try {
                	worker.start();
                } catch (IllegalStateException e) {
                	// 状態違反 無視
				}
            } 
		}
	}

	/**
	 * Job を実行します
	 * @param job
	 */
    public void schedule(Job job) {
       // A delay of 0 makes the worker execute the job directly instead of handing it to the
       // Timer.
       schedule(job, 0);
    }

	/**
	 * Jobを指定時間後に実行します
	 * @param job
	 * @param timer 待ち時間[ミリ秒] timer > 0 の場合には、UIスレッドとは別スレッドでDelayタスクが実行される
	 */
    public void schedule(Job job, long timer) {
		// The job is queued before the worker check, so a worker started by ensureWorkerRunning
		// will find it on its first poll.
		synchronized (QUEUE_LOCK) {
        	PendingJob pendingJob = new PendingJob(job, timer);
            pendingJobs.add(pendingJob);
        }
        ensureWorkerRunning();
	}
}
