/*
 * Changes the signed-in user's mobile number in two steps: request a verification code for a
 * number, then submit. Clicking the code button validates the number and runs GetValidCodeTask. On
 * success, a 60-second MyCountTimer makes the button unclickable and shows the remaining seconds
 * until it re-enables. Submit checks the number format and that a code was typed; SavePhoneTask
 * then sends the number and the code to the server and, on success, stores the number in the
 * cached User. onDestroy stops the timer and passes both tasks to cancelAsyncTask.
 */
package com.albeno.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albeno.android.R;
import com.albeno.android.dto.VerifyCodeInfoDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.util.StringUtil;

/**
 * 修改手机号码
 *
 */
public class EditPhoneAct extends BasicLoadedAct implements View.OnClickListener{
	
	private EditText mPhoneEdit;  //手机号码
	private EditText mValidEdit;  //验证码
	private Button mValidBtn;     //获取验证码
	private Button mSubmitBtn;    //提交
	private GetValidCodeTask mGetValidCodeTask;
	/**
	 * Non-null only while a countdown is running; onFinish and resetTimer both set it back to
	 * null.
	 */
	private MyCountTimer timer;
	private MyAlertDialog alert = new MyAlertDialog(this);
	private SavePhoneTask mSavePhoneTask;
	private User mUser;
	
	public static void actionEditPhoneAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, EditPhoneAct.class);
		context.startActivity(intent);
	}
	@Override
    protected void onCreate(){
        
        mUser = LoginPreference.getInstance(this).getCurrentUser();
        setContentView(R.layout.edit_phone_act);

        mTitleBar = (TitleBar) findViewById(R.id.title);
        mTitleBar.setOnClickListener(this);
        
        mPhoneEdit = (EditText) findViewById(R.id.phoneEdit);
        mValidEdit = (EditText) findViewById(R.id.validEdit);
        
        mValidBtn = (Button) findViewById(R.id.validBtn);
        mValidBtn.setOnClickListener(this);
        mSubmitBtn = (Button) findViewById(R.id.submitBtn);
        mSubmitBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.validBtn: //获取验证码
			String phoneNum = mPhoneEdit.getText().toString().trim();
			if(phoneNum.equals("")){
				alert.alert("", "请输入手机号码", false);
			}else{
				// Empty input and bad format get different messages, so the emptiness check comes
				// first.
				if(StringUtil.isMobilePhone(phoneNum)){
					doGetValidCodeTask(phoneNum);
				}else{
					alert.alert("", "手机号码格式不正确", false);
				}
			}
			break;
		case R.id.submitBtn:  //提交
			String phone = mPhoneEdit.getText().toString().trim();
			String validCode = mValidEdit.getText().toString().trim();
			if(phone.equals("")){
				alert.alert("", "请输入手机号码", false);
			}else if(!StringUtil.isMobilePhone(phone)){
				alert.alert("", "手机号码格式不正确", false);
			}else if(validCode.equals("")){
				alert.alert("", "请输入验证码", false);
			}else{
				savePhone();
			}
			break;
		}
	}

	private void doGetValidCodeTask(String phoneNum) {
		// The number is handed over as the task's single argument, which doInBackground reads as
		// arg[0].
		mGetValidCodeTask = (GetValidCodeTask) new GetValidCodeTask().execute(new String[] { phoneNum });
	}
	
	//获取验证码
	private class GetValidCodeTask extends AsyncTask<String, Void, VerifyCodeInfoDTO> {

		private String msg="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected VerifyCodeInfoDTO doInBackground(String... arg) {

			VerifyCodeInfoDTO result = null;
			String phoneNum = arg[0];
			try {
				result = getAppContext().getApiManager().mobileVerifyCode(phoneNum);
			}catch (MessagingException e) {
				// On failure result stays null, which onPostExecute treats as the error case and
				// uses to show msg.
				msg = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(VerifyCodeInfoDTO info) {
			mHandler.progress(State.LOADED);
			
			if (info != null) {
				alert.alert("", "验证码已发送至您的手机，请注意查收", false);
				
				// The countdown starts only when a DTO came back, so a failed request leaves the
				// button clickable for a retry.
				countDown();
			}else{
				alert.alert("", msg, false);
			}
		}
		
	}
	
	/**
	 * 倒计时
	 */
	private void countDown(){
		// Total 60 000 ms with a tick every 1 000 ms, so the label counts down about once per
		// second for a minute.
		timer = new MyCountTimer( 60 * 1000, 1000);
		timer.start();
		// Blocks repeat code requests until onFinish or resetTimer makes the button clickable
		// again.
		mValidBtn.setClickable(false);
	}
	
	class MyCountTimer extends CountDownTimer {

		public MyCountTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			mValidBtn.setClickable(true);
			mValidBtn.setText("重新获取");
			timer = null;
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			// Integer division truncates, so 59 400 ms left shows 59.
			mValidBtn.setText(millisUntilFinished / 1000 + "");
		}
	}
	
	/**
	 * Cancels a running countdown and restores the button just as onFinish would; does nothing
	 * when no timer is active.
	 */
	private void resetTimer(){
		if(timer != null){
			timer.cancel();
			mValidBtn.setClickable(true);
			mValidBtn.setText("重新获取");
			timer = null;
		}
	}
	
	
	private void savePhone(){
		mSavePhoneTask = (SavePhoneTask) new SavePhoneTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The timer is stopped first so no later tick touches the button of a destroyed screen.
		resetTimer();
		cancelAsyncTask(mGetValidCodeTask);
		cancelAsyncTask(mSavePhoneTask);
	}
	
	//保存新的手机号码
    private class SavePhoneTask extends AsyncTask<String, Void, Integer>{
    	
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
				// The number and the typed code are read from the fields again here rather than
				// passed in as task arguments.
				getAppContext().getApiManager().updPhone(mUser.getId(), mUser.getSessionId(), mPhoneEdit.getText().toString().trim(), mValidEdit.getText().toString().trim());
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
				// The cached User and stored login data are updated only after the server accepted
				// the change.
				mUser.setMobile(mPhoneEdit.getText().toString().trim());
				LoginPreference.getInstance(EditPhoneAct.this).updateUser(mUser);
				alert.alert("", "保存成功", true);
			}else{
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
    }
}
