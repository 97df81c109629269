/*
 * Tests password recovery in ForgetAct, reached from LoginAct. Requesting a code through the base
 * class's requestCode locks the code button and starts a countdown on it. Form checks run before
 * anything is sent, and a wrong code shows the server's message. A correct code sets a new
 * password, which the API manager then accepts for login.
 */
package com.albeno.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.albeno.android.AppContext;
import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ForgetActTest extends AppTestBase {

	@Test
	public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
		LoginAct login = start(LoginAct.class);
		click(login, R.id.forgetTxt);
		ForgetAct forget = open(nextStarted());
		String code = requestCode(forget, MOBILE);
		Button validBtn = (Button) forget.findViewById(R.id.validBtn);
		// Right after the request the code button is not clickable, and after 1.1 s of main-looper
		// time it reads "58".
		assertFalse(validBtn.isClickable());
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("58", validBtn.getText().toString());

		type(forget, R.id.validEdit, code);
		type(forget, R.id.pswEdit, "newpsw1");
		type(forget, R.id.pswConfirmEdit, "newpsw1");
		click(forget, R.id.submitBtn);
		assertEquals("密码找回成功", awaitAlert());
		assertTrue(forget.isFinishing());
		// On success the screen finishes and the code button is clickable again, so a successful
		// reset ends the countdown.
		assertTrue(validBtn.isClickable());
		// Logging in through the API manager with the new password proves the server stored it.
		assertEquals("王丽", ((AppContext) app()).getApiManager().login(MOBILE, "newpsw1").getName());
	}

	@Test
	public void countdownUnlocksTheCodeButtonAfterAMinute() throws Exception {
		ForgetAct forget = start(ForgetAct.class);
		requestCode(forget, MOBILE);
		Button validBtn = (Button) forget.findViewById(R.id.validBtn);
		// After 61 s the countdown is over: the button is clickable and reads as a retry label.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertTrue(validBtn.isClickable());
		assertEquals("重新获取", validBtn.getText().toString());
	}

	@Test
	public void wrongCodeShowsTheServersMessage() throws Exception {
		ForgetAct forget = start(ForgetAct.class);
		String code = requestCode(forget, MOBILE);
		// Picks whichever of two fixed codes differs from the real one, so the wrong-code path is
		// always taken.
		type(forget, R.id.validEdit, code.equals("000000") ? "111111" : "000000");
		type(forget, R.id.pswEdit, "newpsw1");
		type(forget, R.id.pswConfirmEdit, "newpsw1");
		click(forget, R.id.submitBtn);
		assertEquals("验证码错误", awaitAlert());
		assertFalse(forget.isFinishing());
	}

	@Test
	public void formIsCheckedBeforeAnythingIsSent() throws Exception {
		ForgetAct forget = start(ForgetAct.class);
		// The phone format is checked when a code is requested; then, without any code being sent,
		// the password format and then the confirmation match are checked in that order.
		type(forget, R.id.phoneEdit, "12345");
		click(forget, R.id.validBtn);
		assertEquals("手机号码格式不正确", awaitAlert());
		type(forget, R.id.phoneEdit, MOBILE);
		type(forget, R.id.validEdit, "123456");
		type(forget, R.id.pswEdit, "abc");
		click(forget, R.id.submitBtn);
		assertEquals("密码格式不正确", awaitAlert());
		type(forget, R.id.pswEdit, "abcdef1");
		type(forget, R.id.pswConfirmEdit, "abcdef2");
		click(forget, R.id.submitBtn);
		assertEquals("两次输入的密码不一致", awaitAlert());
	}
}
