/*
 * Exercises the two password-change screens, EditPswAct from the settings and ResetPswAct, by
 * logging in, filling the old, new and confirm fields, pressing submit and reading the alert that
 * follows. The success cases are proved by logging in again through the app's ApiManager with the
 * new password, not by trusting the alert alone. The failure cases pin the exact alert texts,
 * including one taken unchanged from the server's reply.
 */
package com.albeno.android.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albeno.android.AppContext;
import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.login.ResetPswAct;

import org.junit.Test;

public class EditPswActTest extends AppTestBase {

	@Test
	public void passwordIsChangedFromTheSettings() throws Exception {
		login();
		SettingAct setting = start(SettingAct.class);
		click(setting, R.id.pswLayout);
		// The Intent produced by tapping the password row is opened as the screen under test, so
		// this path also covers the row's navigation.
		EditPswAct edit = open(nextStarted());
		type(edit, R.id.oldEdit, PSW);
		type(edit, R.id.newEdit, "second2");
		type(edit, R.id.confirmEdit, "second2");
		click(edit, R.id.submitBtn);
		assertEquals("修改成功", awaitAlert());
		assertTrue(edit.isFinishing());
		// Only a login with "second2" succeeding shows the new password was stored; the name check
		// merely confirms the same account answered.
		assertEquals("王丽", ((AppContext) app()).getApiManager().login(LOGIN_ID, "second2").getName());
	}

	@Test
	public void wrongOldPasswordShowsTheServersMessage() throws Exception {
		login();
		EditPswAct edit = start(EditPswAct.class);
		type(edit, R.id.oldEdit, "wrong12");
		type(edit, R.id.newEdit, "second2");
		type(edit, R.id.confirmEdit, "second2");
		click(edit, R.id.submitBtn);
		// This is the exact message StubServer fails /app/newPwd.json with when oldPsw differs
		// from the stored password, so the screen must show the reply's resultInfo as is and stay
		// open.
		assertEquals("原始密码错误", awaitAlert());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void differentNewPasswordsAreRefused() throws Exception {
		login();
		EditPswAct edit = start(EditPswAct.class);
		type(edit, R.id.oldEdit, PSW);
		type(edit, R.id.newEdit, "second2");
		type(edit, R.id.confirmEdit, "second3");
		click(edit, R.id.submitBtn);
		assertEquals("两次输入的密码不一致", awaitAlert());
		// The confirm field still holds "second3" here, so the five-letter "short" must raise the
		// format alert even though the two entries also differ; the format problem has to be
		// reported ahead of the mismatch.
		type(edit, R.id.newEdit, "short");
		click(edit, R.id.submitBtn);
		assertEquals("新密码格式不正确", awaitAlert());
	}

	@Test
	public void resetPswActChangesThePassword() throws Exception {
		login();
		// ResetPswAct uses its own field ids and its own mismatch text, so a change to one
		// screen's wording does not carry over to the other.
		ResetPswAct reset = start(ResetPswAct.class);
		type(reset, R.id.oldPswEdit, PSW);
		type(reset, R.id.newPswEdit, "third33");
		type(reset, R.id.pswConfirmEdit, "third34");
		click(reset, R.id.submitBtn);
		assertEquals("两次输入的新密码不一致", awaitAlert());
		// Only the confirm field is retyped; the old and new values from the first attempt are
		// expected to still be there.
		type(reset, R.id.pswConfirmEdit, "third33");
		click(reset, R.id.submitBtn);
		assertEquals("修改成功", awaitAlert());
		assertEquals("王丽", ((AppContext) app()).getApiManager().login(LOGIN_ID, "third33").getName());
	}
}
