package com.albeno.android.ui.basic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.albeno.android.AppContext;
import com.albeno.android.ui.common.TitleBar;

/**
 * Base of the screens: builds the screen in the subclass's onCreate(), knows the screen width,
 * and shows a loading indicator while a task runs.
 */
public abstract class BasicLoadedAct extends Activity {

	public enum State {
		LOADING, LOADED
	}

	protected TitleBar mTitleBar;
	protected int screenWidth;
	protected LoadingHandler mHandler = new LoadingHandler();

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		onCreate();
	}

	protected abstract void onCreate();

	public AppContext getAppContext() {
		return (AppContext) getApplication();
	}

	/**
	 * Cancels a task that is not null and not finished.
	 */
	protected void cancelAsyncTask(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	/**
	 * Leaves the app from its main tab.
	 */
	protected void exit() {
		Activity top = this;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		top.finish();
	}

	@Override
	protected void onDestroy() {
		mHandler.progress(State.LOADED);
		super.onDestroy();
	}

	/**
	 * A Handler that also shows the loading indicator (LOADING) and hides it (LOADED).
	 */
	public class LoadingHandler extends Handler {

		private ProgressDialog dialog;

		LoadingHandler() {
			super(Looper.getMainLooper());
		}

		public void progress(State state) {
			if (state == State.LOADING) {
				if (dialog == null && !isFinishing()) {
					Activity host = getParent() != null ? getParent() : BasicLoadedAct.this;
					dialog = ProgressDialog.show(host, null, "加载中…", true, true);
				}
			} else if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}
}
