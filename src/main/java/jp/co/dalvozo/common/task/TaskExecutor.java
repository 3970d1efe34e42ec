package jp.co.dalvozo.common.task;

import android.os.AsyncTask;

/**
 * Runs tasks in parallel on the shared thread pool.
 */
public final class TaskExecutor {

	private TaskExecutor() {
	}

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
