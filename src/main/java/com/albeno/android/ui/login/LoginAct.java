/*
 * The login screen. A tap on the login button checks that the trimmed login name and the password
 * are not empty, then LoginTask sends both to the server. A successful login stores the returned
 * user through LoginPreference, which is where later screens read the current user, and then
 * closes the screen. A failure shows an alert and keeps the screen open. The forgot-password text
 * opens ForgetAct, and the back image closes the screen.
 */
package com.albeno.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;

/**
 * 登录
 */
public class LoginAct extends BasicLoadedAct implements View.OnClickListener {

	private EditText mLoginIdEdit;
	private EditText mPswEdit;
	private Button mLoginBtn;
	private TextView mForgetTxt;
	private LoginTask mLoginTask;
	private MyAlertDialog alert = new MyAlertDialog(this);

	public static void actionLoginAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, LoginAct.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		setContentView(R.layout.login_act);
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);
		mLoginIdEdit = (EditText) findViewById(R.id.loginIdEdit);
		mPswEdit = (EditText) findViewById(R.id.pswEdit);
		mLoginBtn = (Button) findViewById(R.id.loginBtn);
		mLoginBtn.setOnClickListener(this);
		mForgetTxt = (TextView) findViewById(R.id.forgetTxt);
		mForgetTxt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.forgetTxt:
			ForgetAct.actionForgetAct(this, false);
			break;
		case R.id.loginBtn:
			// The login name is trimmed but the password is not, so spaces in a password are sent
			// as typed.
			String loginId = mLoginIdEdit.getText().toString().trim();
			String psw = mPswEdit.getText().toString();
			// The name is checked before the password, so with both empty only the name prompt is
			// shown.
			if (loginId.equals("")) {
				alert.alert("", "请输入登录名或手机号码", false);
			} else if (psw.equals("")) {
				alert.alert("", "请输入密码", false);
			} else {
				// The two values go in as task parameters in this order, and doInBackground reads
				// them as params[0] and params[1].
				mLoginTask = (LoginTask) new LoginTask().execute(loginId, psw);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAsyncTask(mLoginTask);
	}

	private class LoginTask extends AsyncTask<String, Void, User> {
		/**
		 * This stays empty unless an exception sets it, so the alert uses the wording for the
		 * failure's type.
		 */
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected User doInBackground(String... params) {
			try {
				return getAppContext().getApiManager().login(params[0], params[1]);
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				return null;
			}
		}

		@Override
		protected void onPostExecute(User user) {
			mHandler.progress(State.LOADED);
			if (user != null) {
				// The user is stored before finish, so the screen that resumes next can read it
				// from LoginPreference.
				LoginPreference.getInstance(LoginAct.this).updateUser(user);
				finish();
			} else {
				// finish false keeps the login screen open after OK so the user can try again.
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}
}
