/*
 * Runs a Callback's work on an AsyncTask, optionally behind a ProgressDialog, and hands progress
 * and the result back to the callback on the UI thread. onPreExecute asks shouldStart and can
 * cancel the task. runInBackground then runs off the UI thread, and publishUpdate relays values to
 * onUpdate. onPostExecute dismisses any dialog and then calls onResult.
 */
package app.localserver;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class DialogTask extends AsyncTask<Object, Object, Object> {
	public Callback callback;
	public Context context;
	public String message;
	public ProgressDialog progressDialog = null;
	/**
	 * Defaults to true, so no dialog appears unless this is set to false before the task is
	 * executed.
	 */
	public boolean quiet = true;
	public String title;
	
	public int taskId;
	
	public DialogTask(Context context, Callback callback, String message) {
		this(context, callback, message, 0);
	}
	
	public static abstract class Callback {
		public boolean shouldStart(DialogTask task) {
			return true;
		}
		public abstract Object runInBackground(DialogTask task, Object... params);
		public abstract void onResult(DialogTask task, Object result);
		public void onUpdate(DialogTask task, Object... values) {}
	}
	
	public DialogTask(Context context, Callback callback, String message, int taskId) {
		this(context, callback, null, message, taskId);
	}
	
	public DialogTask(Context context, Callback callback, String title, String message, int taskId) {
		this.context = context;
		this.callback = callback;
		this.title = title;
		this.message = message;
		this.taskId = taskId;
	}
	
	public int getTaskId() {return taskId; }
	
	public void setDialogText(String title, String text) {
		if (progressDialog != null) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(text);
		}
	}
	
	@Override
	public void onPreExecute() {
		// A refused start cancels the task before any background work is queued, so AsyncTask
		// skips onPostExecute and callback.onResult never runs.
		if (callback == null || !callback.shouldStart(this)) {
			cancel(false);
			return;
		}
		if (!quiet)
			progressDialog = ProgressDialog.show(context, title, message);
		super.onPreExecute();
	}
	
	@Override
	public Object doInBackground(Object... params) {
		return callback.runInBackground(this, params);
	}
	
	@Override
	public void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		callback.onUpdate(this, values);
	}
	
	public void publishUpdate(Object... values) {
		this.publishProgress(values);
	}
	
	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		callback.onResult(this, result);
		// Cleared after delivery, so the finished task no longer holds the callback.
		callback = null;
	}
}
