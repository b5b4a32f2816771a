/*
 * Runs a caller-supplied TaskCallback on a background thread while a non-cancelable
 * LoadingDialogFragment is shown. onPreExecute adds the dialog and calls onBefore on the main
 * thread. doInBackground hands the activity and the stored parameter to runInBackground.
 * onPostExecute calls onAfter with that boolean and then dismisses the dialog, found by its tag.
 * The activity is held only weakly, so each phase skips its work once the activity has been
 * collected.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.lang.ref.WeakReference;

import jp.co.solnevan.mtl.camerancollage.fragment.LoadingDialogFragment;

/**
 * Async task with progress dialog
 *
 */
public class ProgressTask extends AsyncTask<Void, Void, Boolean> {
	// task callback interface
	public static interface TaskCallback {
		public boolean runInBackground(FragmentActivity activity, Object obj);
		public void onBefore(FragmentActivity activity);
		public void onAfter(FragmentActivity activity, boolean ret);
	}

	/**
	 * Weak so that a running task does not keep the activity reachable; every phase reads it again
	 * and may get null.
	 */
	private WeakReference<FragmentActivity> activityRef;
	private Object param;
	private TaskCallback callback;

	/**
	 * Constructor, save activity and callback
	 * 
	 * @param activity
	 * @param obj
	 * @param callback
	 */
	public ProgressTask(FragmentActivity activity, Object obj, TaskCallback callback) {
		this.activityRef = new WeakReference<FragmentActivity>(activity);
		this.param = obj;
		this.callback = callback;
	}

	/**
	 * Do task
	 * 
	 * @param params
	 * @return
	 */
	protected Boolean runTask(Void... params) {
		FragmentActivity activity = activityRef.get();
		if (activity != null && callback != null) {
			return callback.runInBackground(activity, param);
		}
		// A collected activity or a null callback gives false without running any background work.
		return false;
	}

	/**
	 * Start thread
	 */
	public void start() {
		// Above API 12 the task goes onto AsyncTask's shared THREAD_POOL_EXECUTOR instead of the
		// default executor that execute() uses.
		if(Build.VERSION.SDK_INT > 12) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			this.execute();
		}
	}

	/**
	 * Handle result
	 * 
	 * @param result
	 */
	protected void handleResult(Boolean result) {
		FragmentActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}

		// onAfter runs before the dialog is dismissed, so the callback still finds the dialog
		// attached.
		if (callback != null) {
			callback.onAfter(activity, result);
		}

		// dismiss progress dialog
		LoadingDialogFragment progress = (LoadingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
		if (progress != null) {
			progress.dismissAllowingStateLoss();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return runTask(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
		FragmentActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		// show progress dialog
		LoadingDialogFragment progress = LoadingDialogFragment.newInstance();
		progress.setCancelable(false);
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(progress, LoadingDialogFragment.TAG);
		// Allowing state loss lets the dialog be added even after the activity has saved its
		// state.
		ft.commitAllowingStateLoss();

		// notify source activity
		if (callback != null) {
			callback.onBefore(activity);
		}
	}
}
