/*
 * Tests changing the phone number with a verification code. A wrong code is rejected and keeps the
 * old number, while the right one saves the new number on the server and in the stored user. A
 * missing code or a malformed number is caught before that.
 */
package com.albeno.android.ui.setting;

import static org.junit.Assert.assertEquals;

import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;

import org.junit.Test;

public class EditPhoneActTest extends AppTestBase {

	@Test
	public void newPhoneIsSavedOnTheServerAndInTheApp() throws Exception {
		login();
		EditPhoneAct edit = start(EditPhoneAct.class);
		String code = requestCode(edit, "13912345678");
		// Whichever of the two fixed values differs from the real code is typed, so the entered
		// code is always wrong.
		type(edit, R.id.validEdit, code.equals("123456") ? "654321" : "123456");
		click(edit, R.id.submitBtn);
		assertEquals("验证码错误", awaitAlert());
		assertEquals(MOBILE, storedUser().getMobile());
		type(edit, R.id.validEdit, code);
		click(edit, R.id.submitBtn);
		assertEquals("保存成功", awaitAlert());
		assertEquals("13912345678", storedUser().getMobile());
		assertEquals("13912345678", server.getData().getJSONArray("users").getJSONObject(0).getString("mobile"));
	}

	@Test
	public void phoneAndCodeAreCheckedFirst() throws Exception {
		login();
		EditPhoneAct edit = start(EditPhoneAct.class);
		type(edit, R.id.phoneEdit, "13912345678");
		click(edit, R.id.submitBtn);
		assertEquals("请输入验证码", awaitAlert());
		// Ten digits fail the number format check before any code is requested.
		type(edit, R.id.phoneEdit, "2391234567");
		click(edit, R.id.validBtn);
		assertEquals("手机号码格式不正确", awaitAlert());
		assertEquals(MOBILE, storedUser().getMobile());
	}
}
