/*
 * Tests the mine screen: the user's name, counts and head photo, a paged list of own topics, the
 * collected tab, pull-to-refresh, rows reused while pictures load, and the links to the profile
 * and settings screens. openMine starts the screen directly and waits for the first page. One test
 * seeds a third page on the server to check that a page still loading is dropped once another tab
 * is chosen.
 */
package com.albeno.android.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.albeno.android.R;
import com.albeno.android.dto.TopicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.main.MainTabActivity;
import com.albeno.android.ui.setting.SettingAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Shadows;

public class MyActTest extends AppTestBase {

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private MyAct my;
	private ListView list;

	/** Opens the screen and waits for its first page of own topics. */
	private void openMine() throws Exception {
		my = start(MyAct.class);
		list = (ListView) my.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() == 12); // header, 10 topics, footer
	}

	@Test
	public void mineTabShowsTheUserAndOwnTopics() throws Exception {
		login();
		MainTabActivity main = start(MainTabActivity.class);
		click(main, R.id.myTab);
		MyAct my = (MyAct) main.getLocalActivityManager().getCurrentActivity();
		View root = my.getWindow().getDecorView();
		ListView list = (ListView) my.findViewById(R.id.list_refresh);
		// The first count and the list are loaded separately, so the wait covers both before any
		// other check.
		waitFor(() -> list.getAdapter().getCount() == 12 && text(root, R.id.itemCountTxt01).equals("14"));
		assertEquals("王丽", text(root, R.id.teacherNameTxt));
		assertEquals("1", text(root, R.id.itemCountTxt02));
		Drawable head = my.findViewById(R.id.teacherPhotoImg).getBackground();
		// The user has no photo set, so the head keeps the default drawable.
		assertEquals(R.drawable.info_default_photo, Shadows.shadowOf(head).getCreatedFromResId());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("定时话题", text(row, R.id.titleTxt));
		assertEquals("明早八点发布。", text(row, R.id.contentTxt));
		assertEquals("0人参与", text(row, R.id.peopleTxt));
		// A topic without pictures hides its whole picture row.
		assertEquals(View.GONE, row.findViewById(R.id.imgLayout).getVisibility());
	}

	@Test
	public void footerLoadsTheNextPageAndPullingDownReloads() throws Exception {
		login();
		openMine();
		// Position 11 is the footer after the header and 10 topics, and clicking it loads page 2.
		list.getAdapter().getView(11, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 15); // header, 14 topics
		TopicListInfoDTO last = (TopicListInfoDTO) list.getAdapter().getItem(14);
		assertEquals("读书分享", last.getTitle());
		View row = list.getAdapter().getView(14, null, list);
		assertEquals("1人参与", ((TextView) row.findViewById(R.id.peopleTxt)).getText().toString());
		// Each visible slot adds one, so the sum counts how many pictures were bound, whichever
		// slots they use.
		int shown = 0;
		for (int id : new int[] { R.id.img01, R.id.img02, R.id.img03, R.id.img04 }) {
			shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(4, shown); // five pictures, four slots

		// Down, move and up from y 10 to y 300 form the pull-down gesture, and the list returns to
		// its first page of 12 rows.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
		waitFor(() -> list.getAdapter().getCount() == 12);
	}

	@Test
	public void collectedTabListsCollectedTopics() throws Exception {
		login();
		openMine();
		// The second count row switches the list to collected topics and marks its own label as
		// selected.
		click(my, R.id.itemLayout02);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("周末活动", ((TopicListInfoDTO) list.getAdapter().getItem(1)).getTitle());
		assertTrue(my.findViewById(R.id.itemNameTxt02).isSelected());
	}

	@Test
	public void tabChosenWhileAPageIsLoadingShowsOnlyThatTab() throws Exception {
		login();
		JSONArray dynamics = server.getData().getJSONArray("dynamics");
		for (int i = 0; i < 10; i++) { // a third page of own topics
			// The index i, from 0 to 9, makes each seeded id and sent time distinct.
			dynamics.add(JSON.parseObject("{type:'Topic',senderId:'1',status:'Sent',images:[],title:'旧话题',text:'',id:'old" + i + "',sentTime:'2026-01-01 08:00:0" + i + "'}"));
		}
		openMine();
		list.getAdapter().getView(11, null, list).performClick(); // page 2 is fetched...
		// The 50 ms sleep gives the page task time to be submitted before the pool is polled every
		// 10 ms; polling at once could find an idle pool and switch tabs too early.
		Thread.sleep(50);
		while (busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)) {
			Thread.sleep(10);
		}
		click(my, R.id.itemLayout02); // ...and the collected tab chosen before it is shown
		waitFor(() -> list.getAdapter().getCount() == 2);
		// After drainTasks the count must still be 2, the header plus the one collected topic,
		// with no page 2 rows added.
		drainTasks();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("周末活动", ((TopicListInfoDTO) list.getAdapter().getItem(1)).getTitle());
	}

	@Test
	public void reusedRowShowsOnlyItsOwnThumbnail() throws Exception {
		login();
		openMine();
		((TopicListInfoDTO) list.getAdapter().getItem(6)).setImages(new ArrayList<>(Arrays.asList("img_h2"))); // not loaded yet
		reusedRow(list, 3, 6, R.id.img01); // 班级话题12, img_t3
	}

	@Test
	public void rowsOpenProfileAndSettings() throws Exception {
		login();
		MyAct my = start(MyAct.class);
		// Both rows start their screens without waiting for any load.
		click(my, R.id.infoLayout);
		assertEquals(InfoAct.class.getName(), nextStarted().getComponent().getClassName());
		click(my, R.id.settingImg);
		assertEquals(SettingAct.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void userWithoutANameIsAskedToCompleteTheProfile() throws Exception {
		// login returns the user, and blanking the name in the stored copy makes the next mine
		// screen show the prompt to complete the profile instead of a name.
		User user = login();
		user.setName("");
		LoginPreference.getInstance(app()).updateUser(user);
		MyAct my = start(MyAct.class);
		assertEquals("请完善个人资料", ((TextView) my.findViewById(R.id.teacherNameTxt)).getText().toString());
	}
}
