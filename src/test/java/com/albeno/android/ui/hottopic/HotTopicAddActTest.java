/*
 * Tests composing a topic in HotTopicAddAct. The audience is chosen through HotTopicStuGroupSelAct
 * under request code 100, and pictures come through SelectPicPopupWindow, whose gallery pick is
 * faked with a temp PNG. Cancelling goes through MessageSavePop under request code 300, which
 * keeps a draft, discards the topic, or returns to editing. Each started screen's result is passed
 * back to the requester by hand with receiveResult. The outcome is checked in the server's
 * "dynamics" array and in the message list, the user's own topic list, and the sent and draft
 * lists.
 */
package com.albeno.android.ui.hottopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.dto.TopicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.main.MainTabActivity;
import com.albeno.android.ui.message.MessageAct;
import com.albeno.android.ui.message.MessageSCUAct;
import com.albeno.android.ui.message.MessageSavePop;
import com.albeno.android.ui.my.MyAct;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class HotTopicAddActTest extends AppTestBase {

	/** Answers the screen's last request with what the started screen returned. */
	private void answer(Activity requester, ShadowActivity.IntentForResult request, Activity answered) {
		// The answered screen's result code and intent are delivered under the original request
		// intent, so the requester handles them as the reply to that start.
		Shadows.shadowOf(requester).receiveResult(request.intent, Shadows.shadowOf(answered).getResultCode(),
				Shadows.shadowOf(answered).getResultIntent());
	}

	private void chooseAudience(HotTopicAddAct add, int row) throws Exception {
		click(add, R.id.stuGroupLayout);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(add).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		HotTopicStuGroupSelAct groups = open(request.intent);
		ListView list = (ListView) groups.findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter() != null);
		// The group list has 3 entries; row 0 is the whole platform and saves no classId, and row
		// 1 is a class and saves classId c1.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("全平台用户", list.getAdapter().getItem(0));
		assertEquals("三年级一班", list.getAdapter().getItem(1));
		list.performItemClick(null, row, row);
		answer(add, request, groups);
	}

	private void addPicture(HotTopicAddAct add) throws Exception {
		click(add, R.id.addPicImgBtn);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(add).getNextStartedActivityForResult();
		SelectPicPopupWindow picker = open(request.intent);
		click(picker, R.id.pickPhotoBtn);
		ShadowActivity.IntentForResult gallery = Shadows.shadowOf(picker).getNextStartedActivityForResult();
		// A real 300x200 PNG is written, and its file Uri is returned to the picker as the gallery
		// result; this must happen before answer, which reads the picker's result code and intent.
		File photo = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		Shadows.shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		LinearLayout pics = (LinearLayout) add.findViewById(R.id.picLayout);
		// The count is taken before the answer, so the wait expects exactly one more picture, even
		// when a draft already holds some.
		int before = pics.getChildCount();
		answer(add, request, picker);
		waitFor(() -> pics.getChildCount() == before + 1);
	}

	/**
	 * Returns the first entry in "dynamics" with this title, or null.
	 */
	private JSONObject topicTitled(String title) {
		for (Object o : server.getData().getJSONArray("dynamics")) {
			if (title.equals(((JSONObject) o).getString("title"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	public void newTopicFromTheSideMenuIsSentWithPicturesAndAudience() throws Exception {
		login();
		MainTabActivity main = start(MainTabActivity.class);
		main.toggleSlidingMenu();
		click(main, R.id.menuTopicTxt);
		HotTopicAddAct add = open(nextStarted());
		chooseAudience(add, 1);
		assertEquals("三年级一班", ((TextView) add.findViewById(R.id.stuGroupTxt)).getText().toString());
		type(add, R.id.titleEdit, "运动会");
		type(add, R.id.contentEdit, "下周举行运动会。");
		addPicture(add);
		addPicture(add);
		click(add, R.id.title_txt_right);
		assertEquals("发送成功", awaitAlert());
		assertTrue(add.isFinishing());

		JSONObject topic = topicTitled("运动会");
		assertEquals("Sent", topic.getString("status"));
		assertEquals("c1", topic.getString("classId"));
		assertEquals(2, topic.getJSONArray("images").size());

		// The message tab is the current activity of main's LocalActivityManager; after a refresh,
		// the new topic must be at position 1 of the message list, the MyAct list and the sent
		// list.
		MessageAct messages = (MessageAct) main.getLocalActivityManager().getCurrentActivity();
		messages.onRefresh();
		ListView list = (ListView) messages.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() > 2 && "运动会".equals(((DynamicListInfoDTO) list.getAdapter().getItem(1)).getTitle()));
		MyAct my = start(MyAct.class);
		ListView own = (ListView) my.findViewById(R.id.list_refresh);
		waitFor(() -> own.getAdapter().getCount() > 2 && "运动会".equals(((TopicListInfoDTO) own.getAdapter().getItem(1)).getTitle()));
		MessageSCUAct sent = launch(MessageSCUAct.class, new Intent(app(), MessageSCUAct.class).putExtra("TYPE", MessageSCUAct.TYPE_SEND)).get();
		ListView sentList = (ListView) sent.findViewById(R.id.list_refresh);
		waitFor(() -> sentList.getAdapter().getCount() > 2 && "运动会".equals(((DynamicListInfoDTO) sentList.getAdapter().getItem(1)).getTitle()));
	}

	@Test
	public void wholePlatformTopicHasNoClassAndPicturesCanBeRemoved() throws Exception {
		login();
		HotTopicAddAct add = start(HotTopicAddAct.class);
		chooseAudience(add, 0);
		assertEquals("全平台用户", ((TextView) add.findViewById(R.id.stuGroupTxt)).getText().toString());
		type(add, R.id.titleEdit, "全校话题");
		// Four pictures fill the layout, so a fifth attempt gives the four-picture limit alert;
		// deleting the child at index 1 leaves 3, and those 3 are sent.
		for (int i = 0; i < 4; i++) {
			addPicture(add);
		}
		click(add, R.id.addPicImgBtn);
		assertEquals("最多只能添加4张图片", awaitAlert());
		LinearLayout pics = (LinearLayout) add.findViewById(R.id.picLayout);
		pics.getChildAt(1).findViewById(R.id.picDeleteImgBtn).performClick();
		assertEquals(3, pics.getChildCount());
		click(add, R.id.title_txt_right);
		assertEquals("发送成功", awaitAlert());
		JSONObject topic = topicTitled("全校话题");
		assertNull(topic.getString("classId"));
		assertEquals(3, topic.getJSONArray("images").size());
	}

	@Test
	public void audienceAndContentAreNeeded() throws Exception {
		login();
		HotTopicAddAct add = start(HotTopicAddAct.class);
		// The audience check runs before the content check: with content but no audience the alert
		// asks who may see it, and once the audience is set, empty content is refused; neither
		// alert closes the screen.
		type(add, R.id.contentEdit, "内容");
		click(add, R.id.title_txt_right);
		assertEquals("请选择谁能看见", awaitAlert());
		chooseAudience(add, 1);
		type(add, R.id.contentEdit, "");
		click(add, R.id.title_txt_right);
		assertEquals("请输入文字内容", awaitAlert());
		assertFalse(add.isFinishing());
	}

	/**
	 * The left title text starts MessageSavePop under request code 300, which is opened and
	 * returned so the caller can pick one of its buttons.
	 */
	private MessageSavePop cancel(HotTopicAddAct add) throws Exception {
		click(add, R.id.title_txt_left);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(add).getNextStartedActivityForResult();
		assertEquals(300, request.requestCode);
		return open(request.intent);
	}

	@Test
	public void cancelOffersToKeepADraft() throws Exception {
		login();
		HotTopicAddAct add = start(HotTopicAddAct.class);
		chooseAudience(add, 1);
		type(add, R.id.titleEdit, "未完成的话题");
		type(add, R.id.contentEdit, "稍后再写");

		MessageSavePop pop = cancel(add);
		// The cancel button gives RESULT_CANCELED and leaves the compose screen open.
		click(pop, R.id.btn_cancel);
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(pop).getResultCode());
		assertFalse(add.isFinishing());

		pop = cancel(add);
		click(pop, R.id.btn_save);
		// The save result is delivered under a fresh MessageSavePop intent; the topic is then
		// stored with status "Draft", and the draft list grows from 2 items to 3.
		Shadows.shadowOf(add).receiveResult(new Intent(app(), MessageSavePop.class), Shadows.shadowOf(pop).getResultCode(), Shadows.shadowOf(pop).getResultIntent());
		assertEquals("保存成功", awaitAlert());
		assertEquals("Draft", topicTitled("未完成的话题").getString("status"));
		MessageSCUAct drafts = launch(MessageSCUAct.class, new Intent(app(), MessageSCUAct.class).putExtra("TYPE", MessageSCUAct.TYPE_SAVE)).get();
		ListView list = (ListView) drafts.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void notSavingClosesWithoutSending() throws Exception {
		login();
		HotTopicAddAct add = start(HotTopicAddAct.class);
		type(add, R.id.titleEdit, "不要了");
		MessageSavePop pop = cancel(add);
		click(pop, R.id.btn_unsave);
		// The unsave result closes the compose screen, and no topic with that title is stored.
		Shadows.shadowOf(add).receiveResult(new Intent(app(), MessageSavePop.class), Shadows.shadowOf(pop).getResultCode(), Shadows.shadowOf(pop).getResultIntent());
		assertTrue(add.isFinishing());
		assertNull(topicTitled("不要了"));
	}

	@Test
	public void draftIsEditedAndSent() throws Exception {
		login();
		MessageSCUAct drafts = launch(MessageSCUAct.class, new Intent(app(), MessageSCUAct.class).putExtra("TYPE", MessageSCUAct.TYPE_SAVE)).get();
		ListView list = (ListView) drafts.findViewById(R.id.list_refresh);
		// The draft list shows 2 items while one seed draft exists; opening it fills title,
		// content and one picture.
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		HotTopicAddAct add = open(nextStarted());
		EditText title = (EditText) add.findViewById(R.id.titleEdit);
		waitFor(() -> title.getText().toString().equals("草稿话题"));
		assertEquals("还没写完的话题。", ((EditText) add.findViewById(R.id.contentEdit)).getText().toString());
		assertEquals(1, ((LinearLayout) add.findViewById(R.id.picLayout)).getChildCount());
		chooseAudience(add, 1);
		click(add, R.id.title_txt_right);
		assertEquals("发送成功", awaitAlert());
		JSONObject topic = topicTitled("草稿话题");
		assertEquals("Sent", topic.getString("status"));
		// Sending keeps the draft's id "34" and changes its status, so the draft is updated rather
		// than copied, and the refreshed draft list falls to 1 item.
		assertEquals("34", topic.getString("id"));

		drafts.onRefresh();
		waitFor(() -> list.getAdapter().getCount() == 1);
	}
}
