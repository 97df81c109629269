/*
 * Hub for account settings: its rows open the login-name, phone, password and about screens, one
 * row clears the image cache folder, and a button logs out. The cache size label is recomputed in
 * onResume, so it refreshes whenever the user returns from a sub-screen. It is recomputed again
 * after DeleteFileTask deletes the folder. Logging out clears the stored default class and login
 * session, stops push notifications, and closes the screen.
 */
package com.albeno.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.albeno.android.R;
import com.albeno.android.preference.DefaultClassPreference;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.util.FileUtil;
import com.albeno.android.util.ScreenUtil;

import java.io.File;

/**
 * 设置
 *
 */
public class SettingAct extends BasicLoadedAct implements View.OnClickListener{
    
	private RelativeLayout mAccountLayout;
	private RelativeLayout mPhoneLayout;
	private RelativeLayout mPswLayout;
	private RelativeLayout mAboutLayout;
	private RelativeLayout mClearLayout;
	private TextView mCacheSizeTxt;
	private Button mLogoutBtn;
	
	private DeleteFileTask deleteFileTask;
	
	public static void actionSettingAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SettingAct.class);
		context.startActivity(intent);
	}
	
	@Override
    protected void onCreate() {
        
        setContentView(R.layout.setting_act);
        
        mTitleBar = (TitleBar) findViewById(R.id.title);
        mTitleBar.setOnClickListener(this);
        
        mAccountLayout = (RelativeLayout) findViewById(R.id.accountLayout);
        mPhoneLayout = (RelativeLayout) findViewById(R.id.phoneLayout);
        mPswLayout = (RelativeLayout) findViewById(R.id.pswLayout);
        mAboutLayout = (RelativeLayout) findViewById(R.id.aboutLayout);
        
        mAccountLayout.setOnClickListener(this);
        mPhoneLayout.setOnClickListener(this);
        mPswLayout.setOnClickListener(this);
        mAboutLayout.setOnClickListener(this);
        findViewById(R.id.suggestTxt).setOnClickListener(this);
        
        mClearLayout = (RelativeLayout) findViewById(R.id.clearCacheLayout);
        mClearLayout.setOnClickListener(this);
        
        mCacheSizeTxt = (TextView) findViewById(R.id.cacheSizeTxt);
        
        mLogoutBtn = (Button) findViewById(R.id.logoutBtn);
        mLogoutBtn.setOnClickListener(this);
    }
	
	@Override
	protected void onResume() {
		super.onResume();

		ScreenUtil.setScale(this);
		
		mCacheSizeTxt.setText(getCacheSize());
	}
	
	/**
	 * Sums the cache folder through FileUtil.getFolderSize; any exception is printed and the size
	 * stays 0.
	 */
	private String getCacheSize(){
		float size = 0;
		
		// Same path that DeleteFileTask removes; changing one without the other would make the
		// shown size disagree with what is cleared.
		final String IMAGE_PATH = Environment.getExternalStorageDirectory()+ "/guardian/cache";
		File file = new File(IMAGE_PATH);
		try {
			size = FileUtil.getFolderSize(file);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Zero gets a fixed label; any other value is appended as the float prints, for example
		// 2.5 becomes 2.5MB.
		return size==0 ? "0MB" : String.valueOf(size)+"MB";
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.accountLayout:
			EditAccountAct.actionEditAccountAct(this);
			break;
		case R.id.phoneLayout:
			EditPhoneAct.actionEditPhoneAct(this);
			break;
		case R.id.pswLayout:
			EditPswAct.actionEditPswAct(this);
			break;
		case R.id.suggestTxt: //意见反馈
			SuggestAct.actionSuggestAct(this);
			break;
		case R.id.clearCacheLayout:
			// The empty string argument is ignored by doInBackground, which builds its own path.
			deleteFileTask = (DeleteFileTask) new DeleteFileTask().execute("");
			break;
		case R.id.aboutLayout:
			AboutAct.actionAboutAct(this);
			break;
		case R.id.logoutBtn:  //退出登录
			// Logout clears the default class, then the login session, then stops push delivery
			// through PushManager before finishing this screen.
			DefaultClassPreference.getInstance(SettingAct.this).clearDefaultClass();
			LoginPreference.getInstance(SettingAct.this).onLogout(); //清除usersession
	        
	        PushManager.stopWork(this);//停止接收通知
	        finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		cancelAsyncTask(deleteFileTask);
	}
	
	//清除缓存
	private class DeleteFileTask extends AsyncTask<String, Void, Integer>{

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			int result = -1;
			try {
				final String IMAGE_PATH = Environment.getExternalStorageDirectory()+ "/guardian/cache";
				// Any exception becomes result -1, but onPostExecute does not read the result, so
				// success and failure differ only in the recomputed size.
				FileUtil.delFolder(IMAGE_PATH);
				
				result = 1;
			} catch (Exception e) {
				result = -1;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			mHandler.progress(State.LOADED);
			
			// Recomputing rather than assuming zero shows whatever is left if the delete did not
			// remove everything.
			mCacheSizeTxt.setText(getCacheSize());
		}
	}
}
