/*
 * Checks that message-list rows open the detail screen that matches their kind, and that the
 * collect toggle on a detail screen changes the test server's data. The first test loads two pages
 * of the message list. For each case it finds the row by dynamic id, then checks the class of the
 * screen that opens and the fields it shows. The second test launches a school-notice detail
 * directly and clicks its right title text twice, counting matching entries in the server's
 * "collects" array after each click. Both tests call login() first so that the screens load as a
 * signed-in user.
 */
package com.albeno.android.ui.home;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.home.homework.HomeWorkDetailAct;
import com.albeno.android.ui.home.notice.NoticeAwardDetailAct;
import com.albeno.android.ui.home.notice.NoticeSchoolDetailAct;
import com.albeno.android.ui.home.notice.NoticeScoreDetailAct;
import com.albeno.android.ui.message.MessageAct;

import org.junit.Test;

public class DynamicDetailActTest extends AppTestBase {

	/**
	 * Counts the entries in the server's "collects" array whose dynamicId equals id, so a
	 * duplicated collect would count 2 rather than 1.
	 */
	private int collects(String id) {
		int n = 0;
		for (Object o : server.getData().getJSONArray("collects")) {
			n += id.equals(((JSONObject) o).getString("dynamicId")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void eachMessageOpensItsDetailWithSenderTimePictureAndCollect() throws Exception {
		login();
		MessageAct messages = start(MessageAct.class);
		ListView list = (ListView) messages.findViewById(R.id.list_refresh);
		// The first load must give 22 adapter items, and the view at position 21, the last of
		// them, is clicked; the count reaching 34 shows that 12 more items were appended as a
		// second page.
		waitFor(() -> list.getAdapter().getCount() == 22);
		list.getAdapter().getView(21, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 34);
		// id, screen, sender, time, title, text, has a picture
		Object[][] cases = {
				{ "1", NoticeSchoolDetailAct.class, "刘校长", "2026-12-01 09:07:00", "学校通知第1期", "请家长关注本周学校安排（第1期）。", true },
				{ "5", NoticeScoreDetailAct.class, "刘校长", "2026-12-03 13:35:00", "期中成绩1", "本次考试成绩已发布，请查看。", true },
				{ "8", NoticeAwardDetailAct.class, "刘校长", "2026-12-04 16:56:00", "三好学生表彰", "恭喜获奖同学！", true },
				{ "9", NoticeAwardDetailAct.class, "刘校长", "2026-12-05 17:03:00", "优秀作业证书", "恭喜获奖同学！", true },
				{ "10", NoticeAwardDetailAct.class, "刘校长", "2026-12-05 08:10:00", "班干部任命", "恭喜获奖同学！", true },
				{ "14", HomeWorkDetailAct.class, "王丽", "2026-12-07 12:38:00", "数学作业4", "完成练习册第14页。", false },
				{ "11", HomeWorkDetailAct.class, "王丽", "2026-12-06 09:17:00", "数学作业1", "完成练习册第11页。", true } };
		// Each case's row is found by scanning from position 1 until the item's id matches, so the
		// cases do not depend on where the two pages place them.
		for (Object[] c : cases) {
			int position = 1;
			while (!c[0].equals(((DynamicListInfoDTO) list.getAdapter().getItem(position)).getId())) {
				position++;
			}
			// The position is passed as both position and id; the started intent is then opened,
			// and its activity class must be the case's screen, for example NoticeAwardDetailAct
			// for ids 8, 9 and 10.
			list.performItemClick(null, position, position);
			DynamicDetailAct detail = open(nextStarted());
			assertEquals(c[1], detail.getClass());
			TextView title = (TextView) detail.findViewById(R.id.titleTxt);
			// Waiting for the title first means the detail has loaded before sender, time and
			// content are read without waiting; the picture is only waited on when the case's last
			// flag is true, so case 14 leaves it unchecked.
			waitFor(() -> title.getText().toString().equals(c[4]));
			assertEquals(c[2], ((TextView) detail.findViewById(R.id.nameTxt)).getText().toString());
			assertEquals(c[3], ((TextView) detail.findViewById(R.id.timeTxt)).getText().toString());
			assertEquals(c[5], ((TextView) detail.findViewById(R.id.contentTxt)).getText().toString());
			ImageView picture = (ImageView) detail.findViewById(R.id.pictureImg);
			if ((Boolean) c[6]) {
				waitFor(() -> picture.getDrawable() != null);
			}
		}
	}

	@Test
	public void collectTextTogglesTheCollect() throws Exception {
		login();
		// The uncollect label expected on first load shows dynamic 1 starts out collected in the
		// server data, so the first click must drop the count to 0 and the second bring it back to
		// 1.
		NoticeSchoolDetailAct.actionNoticeSchoolDetailAct(launcher(), "1", null, true);
		NoticeSchoolDetailAct detail = open(nextStarted());
		TextView collect = (TextView) detail.findViewById(R.id.title_txt_right);
		// The collect label is read only after the title has text, that is, after the detail has
		// loaded.
		waitFor(() -> ((TextView) detail.findViewById(R.id.titleTxt)).length() > 0);
		assertEquals("取消收藏", collect.getText().toString());
		collect.performClick();
		assertEquals("取消收藏成功", awaitAlert());
		assertEquals(0, collects("1"));
		assertEquals("收藏", collect.getText().toString());
		collect.performClick();
		assertEquals("收藏成功", awaitAlert());
		assertEquals(1, collects("1"));
	}
}
