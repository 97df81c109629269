/*
 * Shows a small choice screen whose buttons return a result to the activity that launched it. Save
 * and unsave both return RESULT_OK and carry a "status" extra, and cancel returns RESULT_CANCELED
 * with no data.
 */
package com.albeno.android.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.albeno.android.R;

/**
 *	 收藏 取消收藏
 */
public class MessageSavePop extends Activity implements View.OnClickListener{
	
	private Button btn_save;
	private Button btn_unsave;
	private Button btn_cancel;
	/**
	 * The launching intent is reused as the result data, so any extras it already had are returned
	 * along with "status".
	 */
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		setContentView(R.layout.message_save_pop);
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_unsave = (Button)findViewById(R.id.btn_unsave);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_unsave.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_save:
			// A "status" of "0" means save and "-1" means unsave; the caller must read the same
			// strings.
			intent.putExtra("status","0");
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btn_unsave:
			intent.putExtra("status","-1");
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
	
}
