/*
 * Shows a static about screen: it inflates the layout, scales the logo, fills the version and two
 * contact labels, and routes clicks either to closing the screen or to opening the service terms
 * screen. All setup happens once in onCreate, and onClick depends on the listeners registered
 * there.
 */
package com.albeno.android.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.util.AndroidUtil;
import com.albeno.android.util.ScreenUtil;

/**
 * 关于我们
 *
 */
public class AboutAct extends BasicLoadedAct implements View.OnClickListener{

	private ImageView mLogoImg;   //logo
	private TextView mVersionTxt; //版本号
	private TextView mQQTxt;      //QQ
	private TextView mEmailTxt;   //邮箱
	private RelativeLayout mClauseLayout; //服务条款
	
	/**
	 * Static launcher so callers need not build the explicit Intent themselves; the given context
	 * must be able to start an activity.
	 */
	public static void actionAboutAct(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AboutAct.class);
		context.startActivity(intent);
	}
	@Override
    protected void onCreate(){
        
        setContentView(R.layout.about_act);
        
        mTitleBar = (TitleBar) findViewById(R.id.title);
        mTitleBar.setOnClickListener(this);

		mLogoImg = (ImageView) findViewById(R.id.logoImg);

		// Adjusts the logo through ScreenUtil before the labels are filled; the 0 argument is
		// passed on unchanged.
		ScreenUtil.scaleProcess(mLogoImg, 0);
		
		mVersionTxt = (TextView) findViewById(R.id.versionTxt);
		mQQTxt = (TextView) findViewById(R.id.qqTxt);
		mEmailTxt = (TextView) findViewById(R.id.emailTxt);
		
		// The version comes from AndroidUtil at runtime, unlike the two contact labels below,
		// which are fixed strings.
		mVersionTxt.setText("版本："+AndroidUtil.getAppVersion(this));
		mQQTxt.setText("客服QQ：10000000");
		mEmailTxt.setText("客服邮箱：service@support.example");
		
		
		mClauseLayout = (RelativeLayout) findViewById(R.id.clauseLayout);
		mClauseLayout.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.clauseLayout: //服务条款
			ClauseAct.actionClauseAct(this);
			break;
		}
	}
	
}
