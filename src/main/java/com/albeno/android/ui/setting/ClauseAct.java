/*
 * Shows the clause_act layout under a title bar, and its left image closes the screen.
 */
package com.albeno.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.albeno.android.R;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.TitleBar;

/**
 * 服务条款
 */
public class ClauseAct extends BasicLoadedAct implements View.OnClickListener {

	/**
	 * Starts the screen with an explicit intent from the caller's context.
	 */
	public static void actionClauseAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, ClauseAct.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		setContentView(R.layout.clause_act);
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive with any other id are ignored.
		if (v.getId() == R.id.title_img_left) {
			finish();
		}
	}
}
