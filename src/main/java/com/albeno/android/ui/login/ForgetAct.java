/*
 * Lets a user recover or change a password using a phone verification code. onCreate binds the
 * form and onClick validates it, then starts one of two background tasks: one requests an SMS
 * code, the other submits the reset. A successful code request starts a countdown that locks the
 * code button, and a successful reset or onDestroy stops it again. The shared timer field holds
 * the running countdown and is null whenever none is active.
 */
package com.albeno.android.ui.login;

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
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.util.ScreenUtil;
import com.albeno.android.util.StringUtil;

public class ForgetAct extends BasicLoadedAct implements View.OnClickListener{
	/**
	 * Intent extra key shared by actionForgetAct (writer) and onCreate (reader).
	 */
	private static String FROM_WHERE = "fromWhere";
	/**
	 * Running countdown, or null when none is active; MyCountTimer.onFinish and resetTimer both
	 * clear it.
	 */
	private MyCountTimer timer;
	private boolean isFromInfo = false;
	private Button mValidBtn;
	private Button mSubmitBtn;
	private EditText mPhoneEdit;
	private EditText mValidEdit;
	private EditText mPswEdit;
	private EditText mPswConfirmEdit;
	private GetValidCodeTask mGetValidCodeTask;
	private ResetPswTask mResetPswTask;
	private MyAlertDialog alert=new MyAlertDialog(this);

	/**
	 * Starts this screen; isFromInfo only changes the title shown in onCreate.
	 */
	public static void actionForgetAct(Context context,boolean isFromInfo){
		Intent intent=new Intent();
		intent.putExtra(FROM_WHERE, isFromInfo);
		intent.setClass(context, ForgetAct.class);
		context.startActivity(intent);	
	}

	@Override
	protected void onCreate() {
		// A missing extra defaults to false, so the default title is kept.
		this.isFromInfo = this.getIntent().getBooleanExtra(FROM_WHERE,false);
		this.setContentView(R.layout.forget_act);
		mTitleBar=(TitleBar)this.findViewById(R.id.title);
		// Clicks reach onClick, where the title_img_left case closes the screen.
		mTitleBar.setOnClickListener(this);
		if(isFromInfo){
			mTitleBar.setTitle("修改密码");
		}
		
		mPhoneEdit=(EditText)this.findViewById(R.id.phoneEdit);
		mValidEdit=(EditText)this.findViewById(R.id.validEdit);
		mValidBtn=(Button)this.findViewById(R.id.validBtn);
		mValidBtn.setOnClickListener(this);
		mPswEdit=(EditText)this.findViewById(R.id.pswEdit);
		mPswConfirmEdit=(EditText)this.findViewById(R.id.pswConfirmEdit);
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
			String psw=mPswEdit.getText().toString();
			String pswConfirm=mPswConfirmEdit.getText().toString();
			String phone = mPhoneEdit.getText().toString();
			String valid= mValidEdit.getText().toString();
			// Checks run in order and only the first failure is shown, so a bad phone number is
			// reported before a missing code or password.
			if(phone.equals("")){
				alert.alert("", "请输入手机号码", false);
			}else if(!StringUtil.isMobilePhone(phone)){
				alert.alert("", "手机号码格式不正确", false);
			}else if(valid.equals("")){
				alert.alert("", "请输入验证码", false);
			}else if(psw.equals("")){
				alert.alert("", "请输入密码", false);
			}else if(!StringUtil.isPswLegal(psw)){
				alert.alert("", "密码格式不正确", false);
			}else if(pswConfirm.equals("")){
				alert.alert("", "请再次输入密码", false);
			}else if(!psw.equals(pswConfirm)){
				alert.alert("", "两次输入的密码不一致", false);
			}else{
				// Both passwords are equal at this point, so sending the confirmation is the same
				// as sending psw.
				doResetPswTask(pswConfirm, phone,valid);						
			}
			break;
		case R.id.validBtn:
			String phoneNum = mPhoneEdit.getText().toString();
			if(phoneNum.equals("")){
				alert.alert("", "请输入手机号码", false);
			}else if(StringUtil.isMobilePhone(phoneNum)){
				doGetValidCodeTask(phoneNum);
			}else{
				alert.alert("", "手机号码格式不正确", false);
			}
			break;

		case R.id.title_img_left:
			this.finish();
			break;
		}
		
	}
	private void doResetPswTask(String psw,String phone,String valid) {
		// Parameter order matters: doInBackground reads params[0] as password, params[1] as phone
		// and params[2] as code.
		mResetPswTask=(ResetPswTask)new ResetPswTask().execute(psw,phone,valid);
	}
	private void doGetValidCodeTask(String phone) {
		mGetValidCodeTask=(GetValidCodeTask)new GetValidCodeTask().execute(phone);
	}
	private class GetValidCodeTask extends AsyncTask<String, Void, VerifyCodeInfoDTO>{
		/**
		 * Stays empty unless the API call throws, so a null result without an exception shows an
		 * empty message.
		 */
		private String msg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// mHandler and State come from BasicLoadedAct; LOADING here is always paired with
			// LOADED in onPostExecute.
			mHandler.progress(State.LOADING);
		}

		@Override
		protected VerifyCodeInfoDTO doInBackground(String... params) {
			VerifyCodeInfoDTO dto=null;
			try{
				dto=getAppContext().getApiManager().mobileVerifyCode(params[0]);
			}catch (MessagingException e) {
				msg=e.getMessage();
			}
			return dto;
		}
		
		@Override
		protected void onPostExecute(VerifyCodeInfoDTO result) {
			mHandler.progress(State.LOADED);
			if(null!=result){
				alert.alert("", "验证码已发送至您的手机，请注意查收", false);
				// The countdown starts only after the server accepted the request.
				ForgetAct.this.countDown();
			}else{
				alert.alert("", msg, false);
			}			
		}
		
	}
	private class ResetPswTask extends AsyncTask<String, Void, Integer>{
		private String msg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// 1 means success and -1 failure; onPostExecute compares against 1.
			int ret=-1;
			try{
				getAppContext().getApiManager().resetPwd(params[0], params[1], params[2]);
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
				// Stops any running countdown so the code button is usable again.
				ForgetAct.this.resetTimer();
				alert.alert("", "密码找回成功", true);
			}else{
				alert.alert("", msg, false);
			}			
		}
		
	}
	private void countDown(){
		// 6000*10 ms is 60 seconds, ticking once per second.
		timer=new MyCountTimer(6000*10, 1000);
		timer.start();
		// Locks the button until onFinish or resetTimer unlocks it.
		mValidBtn.setClickable(false);
	}
	private void resetTimer(){
		// Does nothing once the countdown has finished on its own, because onFinish already nulled
		// timer.
		if(null!=timer){
			timer.cancel();
			mValidBtn.setClickable(true);
			mValidBtn.setText("重新获取");
			timer = null;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown and both tasks so none of them updates views after the screen is
		// gone.
		this.resetTimer();
		this.cancelAsyncTask(this.mResetPswTask);
		this.cancelAsyncTask(this.mGetValidCodeTask);
	}
	class MyCountTimer extends CountDownTimer{
		public MyCountTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mValidBtn.setClickable(true);
			mValidBtn.setText("重新获取");
			timer = null;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 42300 ms left shows "42".
			mValidBtn.setText(millisUntilFinished / 1000 + "");
		}
	}
}
