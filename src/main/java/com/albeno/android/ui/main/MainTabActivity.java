/*
 * Hosts the two tab screens inside this group activity. showTab starts or reuses the tab's
 * embedded activity through the LocalActivityManager, puts that activity's decor view into the
 * content frame and marks the chosen tab. The mine tab and every side-menu action first ask
 * LoginPreference for a current user, and open LoginAct when there is none. onResume repeats that
 * check, so the mine tab is left once its user is gone.
 */
package com.albeno.android.ui.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.hottopic.HotTopicAddAct;
import com.albeno.android.ui.login.LoginAct;
import com.albeno.android.ui.message.MessageAct;
import com.albeno.android.ui.message.MessageSCUAct;
import com.albeno.android.ui.my.MyAct;

/**
 * The launcher: the messages tab and the mine tab, and a side menu over them. The mine tab needs
 * a logged-in user; without one, choosing it opens the login screen instead.
 */
public class MainTabActivity extends ActivityGroup implements View.OnClickListener {

	/**
	 * Both tab names also serve as LocalActivityManager ids, so each tab keeps one embedded
	 * activity, and later switches reuse it.
	 */
	private static final String TAB_MESSAGE = "message";
	private static final String TAB_MY = "my";
	private FrameLayout mTabContent;
	private TextView mMessageTab, mMyTab;
	private View mSlidingMenu;
	/**
	 * The tab shown last. It is null only until the first showTab in onCreate, and onResume reads
	 * it.
	 */
	private String mCurrentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_act);
		mTabContent = (FrameLayout) findViewById(R.id.tabContent);
		mMessageTab = (TextView) findViewById(R.id.messageTab);
		mMyTab = (TextView) findViewById(R.id.myTab);
		mMessageTab.setOnClickListener(this);
		mMyTab.setOnClickListener(this);
		mSlidingMenu = findViewById(R.id.slidingMenu);
		mSlidingMenu.setOnClickListener(this);
		findViewById(R.id.menuSendTxt).setOnClickListener(this);
		findViewById(R.id.menuCollectTxt).setOnClickListener(this);
		findViewById(R.id.menuSaveTxt).setOnClickListener(this);
		findViewById(R.id.menuTopicTxt).setOnClickListener(this);
		showTab(TAB_MESSAGE);
	}

	@Override
	protected void onResume() {
		// Back from a logout: the mine tab must not resume without a user.
		if (TAB_MY.equals(mCurrentTab) && LoginPreference.getInstance(this).getCurrentUser() == null) {
			showTab(TAB_MESSAGE);
		}
		// This runs after the tab check, so the group resumes whichever screen is current by then.
		super.onResume();
	}

	private void showTab(String tab) {
		Intent intent = new Intent(this, TAB_MY.equals(tab) ? MyAct.class : MessageAct.class);
		// The frame holds one screen at a time, so the old decor view must leave before the new
		// one is added.
		mTabContent.removeAllViews();
		mTabContent.addView(getLocalActivityManager().startActivity(tab, intent).getDecorView());
		mCurrentTab = tab;
		// Exactly one of the two tabs is selected, and that state marks it as active.
		mMessageTab.setSelected(TAB_MESSAGE.equals(tab));
		mMyTab.setSelected(TAB_MY.equals(tab));
	}

	/**
	 * Shows the side menu, or hides it when shown.
	 */
	public void toggleSlidingMenu() {
		mSlidingMenu.setVisibility(mSlidingMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.messageTab:
			showTab(TAB_MESSAGE);
			return;
		case R.id.myTab:
			if (LoginPreference.getInstance(this).getCurrentUser() == null) {
				LoginAct.actionLoginAct(this);
			} else {
				showTab(TAB_MY);
			}
			return;
		}
		// Every other click, whether on the menu's backdrop or on one of its four items, hides the
		// menu first. Without a user, each of those clicks then opens login, the backdrop's
		// included.
		mSlidingMenu.setVisibility(View.GONE);
		if (LoginPreference.getInstance(this).getCurrentUser() == null) {
			LoginAct.actionLoginAct(this);
			return;
		}
		switch (v.getId()) {
		case R.id.menuSendTxt:
			MessageSCUAct.actionMessageSCUAct(this, MessageSCUAct.TYPE_SEND);
			break;
		case R.id.menuCollectTxt:
			MessageSCUAct.actionMessageSCUAct(this, MessageSCUAct.TYPE_COLLECT);
			break;
		case R.id.menuSaveTxt:
			MessageSCUAct.actionMessageSCUAct(this, MessageSCUAct.TYPE_SAVE);
			break;
		case R.id.menuTopicTxt:
			HotTopicAddAct.actionHotTopicAddAct(this, false, null);
			break;
		}
	}
}
