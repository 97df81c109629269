/*
 * Covers the settings screen's logout, its cache size label and clearing, and the screens its rows
 * open. Logout is reached the way a user does it, through MainTabActivity's Mine tab, so the test
 * can resume the tab host afterwards and check that the Messages tab then shows its not-logged-in
 * layout. Each test logs in first, and the cache test writes its own file under external storage
 * before the screen starts so the size shown is known.
 */
package com.albeno.android.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.main.MainTabActivity;
import com.albeno.android.ui.message.MessageAct;
import com.albeno.android.ui.my.MyAct;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SettingActTest extends AppTestBase {

	@Test
	public void logoutFromTheMineTabReturnsToTheLoginPrompt() throws Exception {
		login();
		// Filled first so that the emptiness check after logout proves logout wiped this
		// preference file rather than it never having had content.
		app().getSharedPreferences("default_class", Context.MODE_PRIVATE).edit().putString("classId", "c1").commit();
		ActivityController<MainTabActivity> tabs = launch(MainTabActivity.class, new Intent(app(), MainTabActivity.class));
		click(tabs.get(), R.id.myTab);
		// The tab host runs each tab as a child activity, so the Mine screen is reached through
		// its LocalActivityManager instead of being started directly.
		MyAct my = (MyAct) tabs.get().getLocalActivityManager().getCurrentActivity();
		click(my, R.id.settingImg);
		// Paused as Android would when the settings screen covers the tabs, so the resume() below
		// replays coming back to them.
		tabs.pause();
		SettingAct setting = open(nextStarted());
		click(setting, R.id.logoutBtn);
		assertTrue(setting.isFinishing());
		assertNull(storedUser());
		assertTrue(app().getSharedPreferences("default_class", Context.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(app().getSharedPreferences("pushservice", Context.MODE_PRIVATE).getBoolean("working", true));

		tabs.resume();
		// The cast itself asserts that, after resuming, the current tab is Messages rather than
		// Mine.
		MessageAct messages = (MessageAct) tabs.get().getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, messages.findViewById(R.id.noLoginLayout).getVisibility());
	}

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		login();
		File cache = new File(Environment.getExternalStorageDirectory(), "guardian/cache");
		cache.mkdirs();
		// A single file of exactly 1024 × 1024 bytes is what makes the label read "1.0MB" below.
		try (FileOutputStream out = new FileOutputStream(new File(cache, "a.assx"))) {
			out.write(new byte[1024 * 1024]);
		}
		SettingAct setting = start(SettingAct.class);
		TextView size = (TextView) setting.findViewById(R.id.cacheSizeTxt);
		assertEquals("1.0MB", size.getText().toString());
		click(setting, R.id.clearCacheLayout);
		// The label is polled instead of read at once so the clearing may finish after the click
		// returns; the cleared text is "0MB", without the ".0".
		waitFor(() -> size.getText().toString().equals("0MB"));
		// The whole cache folder is expected to be removed, not just emptied.
		assertFalse(cache.exists());
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		login();
		SettingAct setting = start(SettingAct.class);
		// The two arrays are matched by index, so a row added here needs its screen at the same
		// position in screens.
		int[] rows = { R.id.accountLayout, R.id.phoneLayout, R.id.pswLayout, R.id.aboutLayout, R.id.suggestTxt };
		Class<?>[] screens = { EditAccountAct.class, EditPhoneAct.class, EditPswAct.class, AboutAct.class, SuggestAct.class };
		for (int i = 0; i < rows.length; i++) {
			click(setting, rows[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}
}
