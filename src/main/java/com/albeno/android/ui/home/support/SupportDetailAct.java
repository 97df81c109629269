/*
 * Adds voting to the shared detail screen. Its layout adds two radio buttons, a remark field and a
 * submit button. A submit is sent only when one of the two choices is checked. VoteTask then sends
 * the choice and the trimmed remark, and a successful vote closes the screen once its alert is
 * dismissed. Every other click goes to DynamicDetailAct, so the title bar's back and collect
 * buttons keep working.
 */
package com.albeno.android.ui.home.support;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.albeno.android.R;
import com.albeno.android.error.MessagingException;
import com.albeno.android.ui.home.DynamicDetailAct;

/**
 * 投票: the vote's detail; the user supports or opposes it, with an optional remark.
 */
public class SupportDetailAct extends DynamicDetailAct {

	private RadioButton mSupportRadio, mOpposeRadio;
	private EditText mRemarkEdit;
	private VoteTask mVoteTask;

	public static void actionSupportDetailAct(Context context, String id, String studentId, boolean isCollect) {
		start(context, SupportDetailAct.class, id, studentId, isCollect);
	}

	@Override
	protected void onCreate() {
		// super.onCreate must run first because it calls setContentView with this layout; before
		// that, the lookups below would find nothing.
		super.onCreate();
		mSupportRadio = (RadioButton) findViewById(R.id.supportRadio);
		mOpposeRadio = (RadioButton) findViewById(R.id.opposeRadio);
		mRemarkEdit = (EditText) findViewById(R.id.remarkEdit);
		((Button) findViewById(R.id.submitBtn)).setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.support_detail_act;
	}

	@Override
	public void onClick(View v) {
		// The submit button shares this listener with the title bar, so every id except the submit
		// button is passed on to the base handler.
		if (v.getId() != R.id.submitBtn) {
			super.onClick(v);
		} else if (!mSupportRadio.isChecked() && !mOpposeRadio.isChecked()) {
			alert.alert("", "请选择支持或反对", false);
		} else {
			mVoteTask = (VoteTask) new VoteTask().execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAsyncTask(mVoteTask);
	}

	private class VoteTask extends AsyncTask<String, Void, Integer> {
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
				// The validation in onClick makes sure exactly one choice is checked, so false
				// here means oppose.
				getAppContext().getApiManager().vote(mUser.getId(), mUser.getSessionId(), mId, mStudentId,
						mSupportRadio.isChecked(), mRemarkEdit.getText().toString().trim());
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
				// finish true closes the vote screen after OK. A failed vote keeps it open so the
				// user can try again.
				alert.alert("", "投票成功", true);
			} else {
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}
}
