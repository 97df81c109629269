/*
 * Tests changing the login name. The field starts with the current name, and a trimmed new name is
 * saved and works for a fresh login. Blank or taken names are refused and leave the stored user
 * unchanged.
 */
package com.albeno.android.ui.setting;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.albeno.android.AppContext;
import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;

import org.junit.Test;

public class EditAccountActTest extends AppTestBase {

	@Test
	public void loginNameIsChangedAndStored() throws Exception {
		login();
		EditAccountAct edit = start(EditAccountAct.class);
		assertEquals(LOGIN_ID, ((EditText) edit.findViewById(R.id.accountEdit)).getText().toString());
		// The spaces around the new name are typed on purpose, and the stored name has them
		// trimmed.
		type(edit, R.id.accountEdit, " wangli2026 ");
		click(edit, R.id.submitBtn);
		assertEquals("修改成功", awaitAlert());
		assertEquals("wangli2026", storedUser().getLoginId());
		// A fresh login with the new name through the API manager proves the server accepted the
		// change.
		assertEquals("王丽", ((AppContext) app()).getApiManager().login("wangli2026", PSW).getName());
	}

	@Test
	public void blankOrTakenNamesAreRefused() throws Exception {
		login();
		EditAccountAct edit = start(EditAccountAct.class);
		// A field of only spaces counts as blank, so trimming comes before the empty check.
		type(edit, R.id.accountEdit, "   ");
		click(edit, R.id.submitBtn);
		assertEquals("请输入登录名", awaitAlert());
		type(edit, R.id.accountEdit, "zhanglaoshi");
		click(edit, R.id.submitBtn);
		assertEquals("该登录名已被使用", awaitAlert());
		assertEquals(LOGIN_ID, storedUser().getLoginId());
	}
}
