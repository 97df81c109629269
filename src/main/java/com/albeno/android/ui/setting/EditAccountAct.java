/*
 * Lets the signed-in user change their login name. onCreate loads the current User from
 * LoginPreference and pre-fills the field. A submit click rejects an entry that is blank after
 * trimming; otherwise it starts SaveAccountTask, which calls the API off the UI thread. On
 * success, the task writes the new name back into the same User object and persists it. onDestroy
 * hands the task to cancelAsyncTask.
 */
package com.albeno.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Selection;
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

/**
 * 编辑登录名
 *
 */
public class EditAccountAct extends BasicLoadedAct implements View.OnClickListener{

	private EditText mAccountEdit;
	private Button mSubmitBtn;
	/**
	 * Created at field initialization with this activity as its context, before onCreate runs.
	 */
	private MyAlertDialog alert = new MyAlertDialog(this);
	private User mUser;
	private SaveAccountTask mSaveAccountTask;
	
	public static void actionEditAccountAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, EditAccountAct.class);
		context.startActivity(intent);
	}
	@Override
    protected void onCreate(){
		
		// Must run before the login id is read below and before any task uses mUser's id and
		// session id.
		mUser = LoginPreference.getInstance(this).getCurrentUser();
        
        setContentView(R.layout.edit_account_act);

        mTitleBar = (TitleBar) findViewById(R.id.title);
        mTitleBar.setOnClickListener(this);
		
		mAccountEdit = (EditText) findViewById(R.id.accountEdit);
		mSubmitBtn = (Button) findViewById(R.id.submitBtn);
		mSubmitBtn.setOnClickListener(this);
		String loginID = mUser.getLoginId();
		if(loginID!=null){
			mAccountEdit.setText(loginID);
			Editable etext = mAccountEdit.getText();
			// Moves the cursor to the end of the pre-filled name so typing appends; for example, a
			// 5-character name puts the caret at index 5.
			Selection.setSelection(etext, etext.length());
		}
		
	}
	  

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.submitBtn:
			String loginName = mAccountEdit.getText().toString().trim();
			if(loginName.equals("")){
				alert.alert("", "请输入登录名", false);
			}else{
				saveAccount();
			}
			break;
		}
	}
	
	private void saveAccount(){
		mSaveAccountTask = (SaveAccountTask) new SaveAccountTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		cancelAsyncTask(mSaveAccountTask);
	}
	
	//修改用户登录名
    private class SaveAccountTask extends AsyncTask<String, Void, Integer>{
    	
    	private String msg="";
    	private int type;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = -1;
			try {
				// Re-reads and trims the field here instead of taking a parameter, so the name
				// sent is whatever the field holds when the background work starts.
				getAppContext().getApiManager().updLoginId(mUser.getId(), mUser.getSessionId(), mAccountEdit.getText().toString().trim());

				result = 1;
				
			}catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				result = -1;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			
			if(result==1){
				// The local User and stored login data are changed only after the server call
				// returned without a MessagingException.
				mUser.setLoginId(mAccountEdit.getText().toString().trim());
				LoginPreference.getInstance(EditAccountAct.this).updateUser(mUser);
				alert.alert("", "修改成功", true);
			}else{
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
    }
}
