/*
 * Checks that feedback typed on SuggestAct is sent when the title bar's right-hand button is
 * pressed, and that blank feedback raises an alert and sends nothing.
 */
package com.albeno.android.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;

import java.util.Collections;

import org.junit.Test;

public class SuggestActTest extends AppTestBase {

	@Test
	public void feedbackReachesTheServer() throws Exception {
		login();
		SettingAct setting = start(SettingAct.class);
		click(setting, R.id.suggestTxt);
		SuggestAct suggest = open(nextStarted());
		type(suggest, R.id.contentEdit, "希望增加成绩统计");
		click(suggest, R.id.title_txt_right);
		assertEquals("提交成功，感谢您的反馈", awaitAlert());
		assertTrue(suggest.isFinishing());
		// A one-element list shows the text arrived exactly once and unchanged, Chinese characters
		// included.
		assertEquals(Collections.singletonList("希望增加成绩统计"), server.getSuggestions());
	}

	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		login();
		SuggestAct suggest = start(SuggestAct.class);
		// Two spaces rather than an empty string, so the screen must treat whitespace-only input
		// as empty.
		type(suggest, R.id.contentEdit, "  ");
		click(suggest, R.id.title_txt_right);
		assertEquals("请输入反馈内容", awaitAlert());
		assertTrue(server.getSuggestions().isEmpty());
	}
}
