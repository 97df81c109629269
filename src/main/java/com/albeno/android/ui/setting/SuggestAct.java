/*
 * Sends the trimmed text of the content field to the API's suggest call, on an AsyncTask, with the
 * id and session of the user read in onCreate. The task switches the shared handler to loading
 * before the call and back to loaded after it, then shows a thank-you alert or the exception's
 * message and type. The last task started is cancelled from onDestroy.
 */
package com.albeno.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.albeno.android.R;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;

/**
 * 意见反馈
 */
public class SuggestAct extends BasicLoadedAct implements View.OnClickListener {

	private EditText mContentEdit;
	/**
	 * Read once in onCreate. A login or logout made later does not change it.
	 */
	private User mUser;
	private SuggestTask mSuggestTask;
	private MyAlertDialog alert = new MyAlertDialog(this);

	public static void actionSuggestAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SuggestAct.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		setContentView(R.layout.suggest_act);
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setRightTxt("提交");
		mTitleBar.setOnClickListener(this);
		mContentEdit = (EditText) findViewById(R.id.contentEdit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.title_txt_right:
			// Because of the trim, input made only of whitespace counts as empty and gets the
			// prompt instead of a request.
			String text = mContentEdit.getText().toString().trim();
			if (text.equals("")) {
				alert.alert("", "请输入反馈内容", false);
			} else {
				// Each accepted click starts a new task. The field keeps the latest one for
				// onDestroy.
				mSuggestTask = (SuggestTask) new SuggestTask().execute(text);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands over the last task started, or null if none was started.
		cancelAsyncTask(mSuggestTask);
	}

	private class SuggestTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Set only when the call fails, in doInBackground, and read in onPostExecute, which
		 * AsyncTask runs after it on the UI thread.
		 */
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				getAppContext().getApiManager().suggest(mUser.getId(), mUser.getSessionId(), params[0]);
				// 1 means the call returned and -1 means it threw. onPostExecute treats anything
				// but 1 as failure.
				return 1;
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			if (result == 1) {
				alert.alert("", "提交成功，感谢您的反馈", true);
			} else {
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}
}
