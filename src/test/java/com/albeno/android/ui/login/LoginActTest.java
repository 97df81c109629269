/*
 * Drives the login screen through its UI in three cases: a successful login started from the
 * messages tab, a rejected password and a missing password. Each test types into the id and
 * password fields and clicks the login button. It then checks the stored user, the alert text or
 * the tab's message list.
 */
package com.albeno.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.main.MainTabActivity;
import com.albeno.android.ui.message.MessageAct;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LoginActTest extends AppTestBase {

	@Test
	public void loginFromTheMessagesTabShowsTheMessages() throws Exception {
		// The tab host is launched through a controller rather than started, so the test can pause
		// it while the login screen runs and resume it afterwards.
		ActivityController<MainTabActivity> tabs = launch(MainTabActivity.class, new Intent(app(), MainTabActivity.class));
		MainTabActivity main = tabs.get();
		MessageAct messages = (MessageAct) main.getLocalActivityManager().getCurrentActivity();
		click(messages, R.id.loginBtn);
		// Pausing the host matches the login screen covering it; the message list is only checked
		// after the resume further down.
		tabs.pause();
		LoginAct login = open(nextStarted());
		type(login, R.id.loginIdEdit, LOGIN_ID);
		type(login, R.id.pswEdit, PSW);
		click(login, R.id.loginBtn);
		// The login screen finishing is the sign that the login went through, so the stored user
		// is read only after it.
		waitFor(login::isFinishing);
		assertEquals("王丽", storedUser().getName());

		tabs.resume();
		ListView list = (ListView) messages.findViewById(R.id.list_refresh);
		// More than two rows means at least one message has arrived beyond the header and footer.
		waitFor(() -> list.getAdapter().getCount() > 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(22, list.getAdapter().getCount()); // header, 20 messages, footer
		assertEquals("定时话题", ((DynamicListInfoDTO) list.getAdapter().getItem(1)).getTitle()); // the newest
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginAct login = start(LoginAct.class);
		type(login, R.id.loginIdEdit, LOGIN_ID);
		type(login, R.id.pswEdit, "wrong1");
		click(login, R.id.loginBtn);
		assertEquals("登录名或密码错误", awaitAlert());
		// A rejected login must leave no user stored.
		assertNull(storedUser());
	}

	@Test
	public void emptyFieldSendsNothing() throws Exception {
		LoginAct login = start(LoginAct.class);
		type(login, R.id.loginIdEdit, LOGIN_ID);
		// Only the id is filled, so the password check must stop before any request and keep the
		// screen open.
		click(login, R.id.loginBtn);
		assertEquals("请输入密码", awaitAlert());
		assertTrue(!login.isFinishing());
	}
}
