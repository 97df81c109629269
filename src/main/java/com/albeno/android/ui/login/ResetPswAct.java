/*
 * Lets a logged-in user change their password by entering the old one and the new one twice.
 * onCreate reads the current user from LoginPreference and binds the form. onClick validates the
 * fields and starts ResetPswTask, which calls the API with the user's id and session. The task
 * shows a progress state while it runs and an alert with the result when it ends.
 */
package com.albeno.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albeno.android.R;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.util.ScreenUtil;
import com.albeno.android.util.StringUtil;

public class ResetPswAct extends BasicLoadedAct implements View.OnClickListener{
	private Button mSubmitBtn;
	private EditText mOldPswEdit;
	private EditText mNewPswEdit;
	private EditText mConfirmEdit;
	/**
	 * Read once in onCreate; the background task takes the id and session from it, so a user must
	 * be logged in before this screen opens.
	 */
	private User mUser;
	private ResetPswTask mResetPswTask;
	private MyAlertDialog alert=new MyAlertDialog(this);

	public static void actionResetPswAct(Context context){
		Intent intent=new Intent();
		intent.setClass(context, ResetPswAct.class);
		context.startActivity(intent);	
	}

	@Override
	protected void onCreate() {
		mUser=LoginPreference.getInstance(this).getCurrentUser();
		this.setContentView(R.layout.reset_psw_act);
		mTitleBar=(TitleBar)this.findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);

		mOldPswEdit=(EditText)this.findViewById(R.id.oldPswEdit);
		mNewPswEdit=(EditText)this.findViewById(R.id.newPswEdit);
		mConfirmEdit=(EditText)this.findViewById(R.id.pswConfirmEdit);
		mSubmitBtn=(Button)this.findViewById(R.id.submitBtn);
		mSubmitBtn.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		ScreenUtil.setScale(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submitBtn:
			String oldPsw=mOldPswEdit.getText().toString();
			String newPsw=mNewPswEdit.getText().toString();
			String confirmPsw=mConfirmEdit.getText().toString();
			// Checks run in order and only the first failure is shown; the old password must also
			// pass isPswLegal.
			if(oldPsw.equals("")){
				alert.alert("", "请输入原始密码", false);
			}else if(!StringUtil.isPswLegal(oldPsw)){
				alert.alert("", "原始密码格式不正确", false);
			}else if(newPsw.equals("")){
				alert.alert("", "请输入新密码", false);
			}else if(!StringUtil.isPswLegal(newPsw)){
				alert.alert("", "新密码格式不正确", false);
			}else if(confirmPsw.equals("")){
				alert.alert("", "请确认新密码", false);
			}else if(!newPsw.equals(confirmPsw)){
				alert.alert("", "两次输入的新密码不一致", false);
			}else{
				// doInBackground reads params[0] as the old password and params[1] as the new one.
				doResetPswTask(oldPsw, newPsw);						
			}
			break;
		case R.id.title_img_left:
			this.finish();
			break;
		}		
	}
	private void doResetPswTask(String oldPsw, String newPsw) {
		mResetPswTask=(ResetPswTask)new ResetPswTask().execute(oldPsw,newPsw);
	}
	private class ResetPswTask extends AsyncTask<String, Void, Integer>{
		/**
		 * Filled only from a MessagingException and shown in the failure branch of onPostExecute.
		 */
		private String msg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// mHandler and State come from BasicLoadedAct; LOADED is set again in onPostExecute
			// whatever the result.
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// 1 means success and -1 failure; onPostExecute checks for 1.
			int ret=-1;
			try{
				getAppContext().getApiManager().newPwd(mUser.getId(), mUser.getSessionId(), params[0], params[1]);
				ret = 1;
			}catch (MessagingException e) {
				msg=e.getMessage();
				ret = -1;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			if(result.intValue()==1){
				// Success passes true to the alert, while failures pass false.
				alert.alert("", "修改成功", true);
			}else{
				alert.alert("", msg, false);
			}			
		}
		
	}
}
