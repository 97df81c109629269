/*
 * Tests the message list tab against the server data read through server.getData(). It covers
 * paging through a footer row, pull-to-refresh, each row's collect, reply and share actions, a
 * failed page, and a row reused for another item. openMessages logs in, starts the main tab host
 * and waits for the first page. The other helpers read a row's text and look up collects in the
 * server data. Row positions count the list header as position 0, so the first message sits at
 * position 1.
 */
package com.albeno.android.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.AppContext;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.main.MainTabActivity;

import org.junit.Test;
import org.robolectric.Shadows;

public class MessageActTest extends AppTestBase {

	/**
	 * Both fields are set by openMessages, which each test calls first.
	 */
	private MessageAct messages;
	private ListView list;

	private void openMessages() throws Exception {
		login();
		MainTabActivity main = start(MainTabActivity.class);
		// The messages tab is the host's first tab, so the current local activity is the message
		// screen.
		messages = (MessageAct) main.getLocalActivityManager().getCurrentActivity();
		list = (ListView) messages.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() == 22); // header, 20 messages, footer
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Only entries with personId 1 and the given message id count; the collect test expects a
	 * click by the logged-in user to add such an entry and a second click to remove it.
	 */
	private boolean collected(String id) {
		for (Object o : server.getData().getJSONArray("collects")) {
			JSONObject c = (JSONObject) o;
			if ("1".equals(c.getString("personId")) && id.equals(c.getString("dynamicId"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void listShowsTheMessagesNewestFirstAndPages() throws Exception {
		openMessages();
		// Passing a null convert view makes the adapter inflate a fresh row, so each check sees
		// one item's binding with no recycling.
		View topic = list.getAdapter().getView(1, null, list);
		assertEquals("王丽", text(topic, R.id.nameTxt));
		assertEquals(View.GONE, topic.findViewById(R.id.dutyTxt).getVisibility());
		assertEquals("话题", text(topic, R.id.typeTxt));
		// The type label's colour follows the message kind: topic, vote and notice each use their
		// own colour resource.
		assertEquals(messages.getResources().getColor(R.color.message_topic_color), ((TextView) topic.findViewById(R.id.typeTxt)).getCurrentTextColor());
		assertEquals("定时话题", text(topic, R.id.titleTxt));
		assertEquals("12-17 11:51", text(topic, R.id.timeTxt));
		View head = list.getAdapter().getView(2, null, list).findViewById(R.id.photoImg); // 张强's, head2
		// The head starts as the default photo, and the wait ends once a loaded image replaces it
		// as the background.
		waitFor(() -> Shadows.shadowOf(head.getBackground()).getCreatedFromResId() != R.drawable.info_default_photo);

		View vote = list.getAdapter().getView(19, null, list);
		assertEquals("三年级一班老师", text(vote, R.id.dutyTxt));
		assertEquals("投票", text(vote, R.id.typeTxt));
		assertEquals(messages.getResources().getColor(R.color.message_vote_color), ((TextView) vote.findViewById(R.id.typeTxt)).getCurrentTextColor());
		assertEquals("春游地点投票", text(vote, R.id.titleTxt));
		assertEquals("是否同意去植物园春游？", text(vote, R.id.contentTxt));
		assertEquals("3人未读", text(vote, R.id.unreadTxt));
		assertEquals("三年级一班", text(vote, R.id.classTxt));
		ImageView picture = (ImageView) vote.findViewById(R.id.pictureImg);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The picture view is visible at once, but its drawable only appears after the image
		// loads.
		waitFor(() -> picture.getDrawable() != null);

		// Position 21 is the footer after the header and 20 messages, and clicking it requests the
		// next page.
		list.getAdapter().getView(21, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 34); // header, 33 messages: the last page has no footer
		View notice = list.getAdapter().getView(31, null, list);
		assertEquals("通知", text(notice, R.id.typeTxt));
		assertEquals(messages.getResources().getColor(R.color.message_notice_color), ((TextView) notice.findViewById(R.id.typeTxt)).getCurrentTextColor());
		assertEquals("刘校长", text(notice, R.id.nameTxt));
		assertEquals("5人未读", text(notice, R.id.unreadTxt));
		assertEquals("成绩", text(list.getAdapter().getView(27, null, list), R.id.typeTxt));
		assertEquals("嘉奖", text(list.getAdapter().getView(24, null, list), R.id.typeTxt));
		assertEquals("作业", text(list.getAdapter().getView(20, null, list), R.id.typeTxt));

		// A drag on the list from y 10 down to y 300 is the pull gesture, and the wait for 22 rows
		// shows the list went back to its first page.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
		waitFor(() -> list.getAdapter().getCount() == 22);
	}

	@Test
	public void collectTogglesTheRowAndTheServer() throws Exception {
		openMessages();
		layout(list);
		// Children of a laid-out list are the views actually on screen, so the clicks act on real
		// rows; without layout the list would have no child views.
		View row = list.getChildAt(2); // the second message, under the header and the first
		row.findViewById(R.id.collectLayout).performClick();
		assertEquals("收藏成功", awaitAlert());
		// The collect is checked in the server data, not only on the icon.
		assertTrue(collected("32"));
		ImageView icon = (ImageView) row.findViewById(R.id.collectImg);
		assertEquals(R.drawable.message_collect_pic_p, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("张老师的话题3", text(row, R.id.titleTxt));
		// The row above keeps its own title, so the collect did not rebind the wrong row.
		assertEquals("定时话题", text(list.getChildAt(1), R.id.titleTxt));

		// A second click on the same row undoes the collect and brings back the plain icon.
		row.findViewById(R.id.collectLayout).performClick();
		assertEquals("取消收藏成功", awaitAlert());
		assertFalse(collected("32"));
		assertEquals(R.drawable.message_collect_pic, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void repliesAreListedSentAndAnswered() throws Exception {
		openMessages();
		list.getAdapter().getView(17, null, list).findViewById(R.id.replyLayout).performClick();
		// The reply screen receives the message id as its ID extra.
		MessageReplyAct replies = open(nextStarted());
		assertEquals("17", replies.getIntent().getStringExtra("ID"));
		ListView replyList = (ListView) replies.findViewById(R.id.list_refresh);
		// Two rows here are the header and the one existing reply.
		waitFor(() -> replyList.getAdapter().getCount() == 2);
		View first = replyList.getAdapter().getView(1, null, replyList);
		assertEquals("张强", text(first, R.id.nameTxt));
		assertEquals("我在读《小王子》。", text(first, R.id.contentTxt));
		assertEquals(View.GONE, first.findViewById(R.id.parentTxt).getVisibility());

		// Sending with an empty field must not reach the server: the replies array stays at three
		// entries, so size minus two is still 1.
		click(replies, R.id.sendBtn);
		assertEquals(1, server.getData().getJSONArray("replies").size() - 2); // nothing sent for no text
		// Clicking the reply row makes it the target, so the hint names its author and the next
		// send answers that reply.
		replyList.performItemClick(null, 1, 1);
		EditText content = (EditText) replies.findViewById(R.id.contentEdit);
		assertEquals("回复 张强:", content.getHint().toString());
		content.setText("我也在读");
		click(replies, R.id.sendBtn);
		assertEquals("回复成功", awaitAlert());
		waitFor(() -> replyList.getAdapter().getCount() == 3);
		View answer = replyList.getAdapter().getView(1, null, replyList);
		assertEquals("王丽", text(answer, R.id.nameTxt));
		assertEquals("我也在读", text(answer, R.id.contentTxt));
		// The new reply is listed above the old one and shows the parent reply's author and text.
		assertEquals("张强:我在读《小王子》。", text(answer, R.id.parentTxt));
		// A successful send clears the input field.
		assertEquals("", content.getText().toString());
	}

	@Test
	public void shareHandsTitleTextAndLinkToTheChooser() throws Exception {
		openMessages();
		// Share goes through a chooser that wraps a send intent, with the title as subject and the
		// content plus a detail link as text.
		list.getAdapter().getView(1, null, list).findViewById(R.id.shareLayout).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("定时话题", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("明早八点发布。\nhttp://localhost:18080/sp/dynamic/detail.htm?infoId=33", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void failedPageKeepsTheListAndShowsWhy() throws Exception {
		openMessages();
		((AppContext) app()).getApiManager().login(LOGIN_ID, PSW); // a new login ends this session
		// The footer click runs with the now stale session, so the page fails and the server's
		// reason is shown as an alert.
		list.getAdapter().getView(21, null, list).performClick();
		assertEquals("登录已失效，请重新登录", awaitAlert());
		assertEquals(21, list.getAdapter().getCount()); // header, 20 messages
	}

	@Test
	public void reusedRowShowsOnlyItsOwnPictureAndHead() throws Exception {
		openMessages();
		DynamicListInfoDTO late = (DynamicListInfoDTO) list.getAdapter().getItem(2);
		late.setImgPath("img_s1"); // pictures not loaded yet
		late.setImages(JSONArray.parseArray("[\"img_a1\"]"));
		View row = reusedRow(list, 6, 2, R.id.pictureImg); // 班级话题12, img_t3, no head photo
		// A late head load for the earlier item must not land on the reused row, which keeps the
		// default head drawable.
		assertEquals(R.drawable.info_default_photo, Shadows.shadowOf(row.findViewById(R.id.photoImg).getBackground()).getCreatedFromResId());
	}
}
