/*
 * Exercises the tabbed main screen: the messages tab shown first, the mine tab that sends a
 * logged-out user to the login screen, the side menu rows and their target screens, and the back
 * key on the messages tab. Tab content is read through the host's local activity manager. Screens
 * that get started are checked through the intent that nextStarted returns.
 */
package com.albeno.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.hottopic.HotTopicAddAct;
import com.albeno.android.ui.login.LoginAct;
import com.albeno.android.ui.message.MessageAct;
import com.albeno.android.ui.message.MessageSCUAct;
import com.albeno.android.ui.my.MyAct;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainTabActivityTest extends AppTestBase {

	@Test
	public void startsWithTheMessagesTab() {
		MainTabActivity main = start(MainTabActivity.class);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MessageAct);
		MessageAct messages = (MessageAct) main.getLocalActivityManager().getCurrentActivity();
		// Nobody is logged in yet, so the messages tab shows its not-logged-in layout.
		assertEquals(View.VISIBLE, messages.findViewById(R.id.noLoginLayout).getVisibility());
		// The menu button lives on the embedded tab but toggles the side menu owned by the host,
		// so two clicks show it and then hide it.
		messages.findViewById(R.id.menuBtn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.slidingMenu).getVisibility());
		messages.findViewById(R.id.menuBtn).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.slidingMenu).getVisibility());
	}

	@Test
	public void mineTabNeedsALogin() throws Exception {
		ActivityController<MainTabActivity> tabs = launch(MainTabActivity.class, new Intent(app(), MainTabActivity.class));
		click(tabs.get(), R.id.myTab);
		// Without a login the tab click starts the login screen instead of switching tabs, and the
		// messages tab stays current.
		assertEquals(LoginAct.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(tabs.get().getLocalActivityManager().getCurrentActivity() instanceof MessageAct);

		// After login the same tab click does switch, and the mine screen shows the stored user's
		// name.
		login();
		click(tabs.get(), R.id.myTab);
		MyAct my = (MyAct) tabs.get().getLocalActivityManager().getCurrentActivity();
		assertEquals("王丽", ((TextView) my.findViewById(R.id.teacherNameTxt)).getText().toString());
	}

	@Test
	public void sideMenuRowsOpenTheirScreens() throws Exception {
		MainTabActivity main = start(MainTabActivity.class);
		main.toggleSlidingMenu();
		click(main, R.id.menuSendTxt);
		// The row closes the menu before starting its screen, even when that screen is the login
		// one.
		assertEquals(View.GONE, main.findViewById(R.id.slidingMenu).getVisibility());
		assertEquals(LoginAct.class.getName(), nextStarted().getComponent().getClassName());

		login();
		// The three rows open the same list screen and are told apart by the TYPE extra: row i
		// sends i, so send is 0, collect is 1 and save is 2.
		int[] rows = { R.id.menuSendTxt, R.id.menuCollectTxt, R.id.menuSaveTxt };
		for (int i = 0; i < rows.length; i++) {
			main.toggleSlidingMenu();
			click(main, rows[i]);
			assertEquals(View.GONE, main.findViewById(R.id.slidingMenu).getVisibility());
			Intent intent = nextStarted();
			assertEquals(MessageSCUAct.class.getName(), intent.getComponent().getClassName());
			// The default of -1 makes a missing TYPE extra fail the check rather than match row 0.
			assertEquals(i, intent.getIntExtra("TYPE", -1));
		}
		main.toggleSlidingMenu();
		click(main, R.id.menuTopicTxt);
		// The topic row opens the topic editor instead of the list screen.
		assertEquals(HotTopicAddAct.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void backOnTheMessagesTabLeavesTheApp() {
		MainTabActivity main = start(MainTabActivity.class);
		MessageAct messages = (MessageAct) main.getLocalActivityManager().getCurrentActivity();
		// The key goes to the embedded tab activity, not the host, yet the host is the one
		// expected to finish.
		messages.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
