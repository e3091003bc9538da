/*
 * Static helpers for running work relative to the Android main thread: posting tasks to it,
 * blocking a background caller until a main-thread task returns, and running a task on a new
 * thread behind a shared loading dialog. One static dialog is shared by all calls; it is created
 * on the main thread and dismissed and cleared by the worker thread once its task ends.
 */
package org.linphone.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.linphone.R;

public class Utils extends Activity {
	
	public static final int COMPRESSION_THRESHOLD = 200;
	
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static boolean next=false;
	
	static class VectProgressDialog extends ProgressDialog {
		Runnable cancelTask;
		public VectProgressDialog(Context ctx) {
			super(ctx);
		}
		/**
		 * Overrides without calling super, so Back never closes the dialog itself; it only runs
		 * the cancel task, at most once.
		 */
		public void onBackPressed() {
			if(cancelTask!=null) {
				cancelTask.run();
				cancelTask=null;
			}
		}
	}	

	
	public static void runOnUIThread(Runnable task) {
		handler.post(task);
	}

	/**
	 * On the main thread the task runs inline; otherwise slot 0 receives the value or the thrown
	 * exception, and slot 1 marks completion.
	 */
	public static Object runOnUIThreadAndWaitForResult(final IGenericRunnable task) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return task.run();
		}
		final Object result[] = new Object[2];
		runOnUIThread(new Runnable(){
			public void run() {
				try {
					result[0] = task.run();
				}catch (Exception e)
				{
					result[0] = e;
				}
				synchronized (result)
				{
					result[1] = true;
					result.notify();
				}
			}
		});

		synchronized (result)
		{
			// Testing the flag under the lock keeps a notify that fires before this wait from
			// being missed.
			if (result[1] == null)
				result.wait();
		}
		if (result[0]  instanceof  Exception)
			throw (Exception)result[0] ;
		return result[0];

	}
	
	
	public static int CONN_TIMEOUT = 30000;
	public static int SO_TIMEOUT = 30000;

	
	public static void invokeAsync(Context ctx,final Runnable task,boolean showProgressDlg) {
		invokeAsync(ctx, task, showProgressDlg, null);
	}
	private static VectProgressDialog progressDlg;
	/**
	 * Off the main thread the task runs on the caller; on the main thread a new dialog and worker
	 * thread are used if no dialog exists.
	 */
	public static void invokeAsync(Context ctx, final Runnable task, final boolean showProgressDlg,final Runnable cancelTask) {
		if(Looper.myLooper()!=Looper.getMainLooper()) {
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(progressDlg!=null)
						synchronized (progressDlg) {
							if(progressDlg!=null && cancelTask!=null)
								progressDlg.cancelTask=cancelTask;
							if(showProgressDlg)
								progressDlg.show();
						}
					}
					catch (Throwable e) {}
				}
			});
	        task.run();
		}
		else if(progressDlg==null) {
			progressDlg = new VectProgressDialog(ctx);
			// Without a cancel task the dialog cannot be dismissed by the user.
			if(cancelTask==null)
				progressDlg.setCancelable(false);
			else 
				progressDlg.cancelTask=cancelTask;
			progressDlg.setMessage(ctx.getString(R.string.loading));
			if(showProgressDlg)
				progressDlg.show();
			new Thread(new Runnable() {
				public void run() {
					task.run();
					synchronized (progressDlg) {
						progressDlg.dismiss();
						progressDlg=null;
					}
				}
			}).start();
		}
		else {
			new Thread(task).start(); // a dialog is already shown for the running task
		}
	}				

	/**
	 * Search resumes after each inserted replacement, so ("aXbX","X","YY") gives "aYYbX" with
	 * oldIdx 3, then "aYYbYY".
	 */
	public static String replaceAll(String source, String pattern, String replacement) {
		if (source == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int idx = 0;
		int oldIdx = 0;
		String workingSource = source;
		while ((idx = workingSource.indexOf(pattern, oldIdx)) != -1) {
			sb.append(workingSource.substring(0, idx));
			sb.append(replacement);
			sb.append(workingSource.substring(idx + pattern.length()));

			workingSource = sb.toString();
			sb.delete(0, sb.length());
			oldIdx = idx + replacement.length();
		}

		return workingSource;
	}
}
