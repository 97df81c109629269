/*
 * Changes the signed-in user's password. The submit click validates the old, new and confirmation
 * fields in a fixed order and reports only the first problem. Only when all checks pass does
 * SavePswTask send the old and new passwords to the server, along with the user's id and session
 * id. Unlike the other edit screens, success changes no locally stored user data; it only shows a
 * confirmation.
 */
package com.albeno.android.ui.setting;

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
import com.albeno.android.util.StringUtil;

/**
 * 修改密码
 *
 */
public class EditPswAct extends BasicLoadedAct implements View.OnClickListener{

	private EditText mOldEdit;      //原密码
	private EditText mNewEdit;      //新密码
	private EditText mConfirmEdit;  //确认密码
	private Button mSubmitBtn;      //提交
	private MyAlertDialog alert = new MyAlertDialog(this);
	private SavePswTask mSavePswTask;
	private User mUser;
	
	public static void actionEditPswAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, EditPswAct.class);
		context.startActivity(intent);
	}
	@Override
    protected void onCreate(){
		
		// mUser supplies the id and session id that the background call needs, so it is loaded
		// before anything else.
		mUser = LoginPreference.getInstance(this).getCurrentUser();
        setContentView(R.layout.edit_psw_act);

        mTitleBar = (TitleBar) findViewById(R.id.title);
        mTitleBar.setOnClickListener(this);
        
        mOldEdit = (EditText) findViewById(R.id.oldEdit);
        mNewEdit = (EditText) findViewById(R.id.newEdit);
        mConfirmEdit = (EditText) findViewById(R.id.confirmEdit);
        mSubmitBtn = (Button) findViewById(R.id.submitBtn);
        mSubmitBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.submitBtn: //提交
			String oldPsw = mOldEdit.getText().toString().trim();
			String newPsw = mNewEdit.getText().toString().trim();
			String confirmPsw = mConfirmEdit.getText().toString().trim();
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
				alert.alert("", "两次输入的密码不一致", false);
			}else{
				savePsw(oldPsw, newPsw);
			}
			break;
		}
	}

	private void savePsw(String oldPsw, String newPsw){
		// Passes the already trimmed passwords as args[0] and args[1], which doInBackground reads
		// in that order.
		mSavePswTask = (SavePswTask) new SavePswTask().execute(new String[] { oldPsw, newPsw });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Hands the task to cancelAsyncTask when leaving; the field is still null if submit was
		// never accepted.
		cancelAsyncTask(mSavePswTask);
	}
	
	//保存新的密码
    private class SavePswTask extends AsyncTask<String, Void, Integer>{
    	
    	private String msg="";
    	private int type;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... args) {
			int result = -1;
			try {
				
				String oldPsw = args[0];
				String newPsw = args[1];

				getAppContext().getApiManager().newPwd(mUser.getId(), mUser.getSessionId(), oldPsw, newPsw);

				result = 1;
				
			}catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				// result -1 together with msg and type carries the failure to onPostExecute, which
				// shows it through alertWithExceptionType.
				result = -1;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			
			if(result==1){
				alert.alert("", "修改成功", true);
			}else{
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
    }
}
