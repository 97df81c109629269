/*
 * Tests the single list screen that shows sent messages, collected messages or drafts, chosen by
 * the TYPE extra. open(type, rows) logs in, launches the screen with that extra and waits for the
 * adapter to hold the rows plus a header. title reads the heading, and item reads the message id
 * at a position.
 */
package com.albeno.android.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.home.homework.HomeWorkDetailAct;
import com.albeno.android.ui.hottopic.HotTopicDetailAct;

import org.junit.Test;

public class MessageSCUActTest extends AppTestBase {

	private MessageSCUAct screen;
	private ListView list;

	/**
	 * A count of rows + 1 allows for the header only, so these lists are expected to have no
	 * footer row; for example, 20 sent messages give 21.
	 */
	private void open(int type, int rows) throws Exception {
		login();
		screen = launch(MessageSCUAct.class, new Intent(app(), MessageSCUAct.class).putExtra("TYPE", type)).get();
		list = (ListView) screen.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() == rows + 1);
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.title_txt)).getText().toString();
	}

	private String item(int position) {
		return ((DynamicListInfoDTO) list.getAdapter().getItem(position)).getId();
	}

	@Test
	public void sentListsOwnMessagesAndOpensTheirDetails() throws Exception {
		open(MessageSCUAct.TYPE_SEND, 20);
		assertEquals("发送", title());
		// The newest sent message, id 33, is the timed one, so its row shows the delay label and
		// hides the delete button.
		assertEquals("33", item(1));
		View timed = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, timed.findViewById(R.id.delayTxt).getVisibility());
		assertEquals(View.INVISIBLE, timed.findViewById(R.id.deleteImg).getVisibility());
		assertEquals(View.VISIBLE, timed.findViewById(R.id.optionLayout).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.delayTxt).getVisibility());
		// The detail screen follows the message kind: the item at position 20 opens the homework
		// detail screen.
		list.performItemClick(null, 20, 20);
		assertEquals(HomeWorkDetailAct.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void collectedListFollowsTheCollects() throws Exception {
		open(MessageSCUAct.TYPE_COLLECT, 2);
		assertEquals("收藏", title());
		assertEquals("18", item(1));
		assertEquals("1", item(2));
		// The first collected item opens the topic detail screen.
		list.performItemClick(null, 1, 1);
		assertEquals(HotTopicDetailAct.class.getName(), nextStarted().getComponent().getClassName());
		// Uncollecting the second item updates the server, but the list only drops it once
		// onRefresh reloads it down to the header plus one item.
		list.getAdapter().getView(2, null, list).findViewById(R.id.collectLayout).performClick();
		assertEquals("取消收藏成功", awaitAlert());
		screen.onRefresh();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("18", item(1));
	}

	@Test
	public void draftsAreDeleted() throws Exception {
		open(MessageSCUAct.TYPE_SAVE, 1);
		assertEquals("草稿", title());
		View draft = list.getAdapter().getView(1, null, list);
		// Draft rows have no option bar, and the delete button is their only action.
		assertEquals(View.GONE, draft.findViewById(R.id.optionLayout).getVisibility());
		draft.findViewById(R.id.deleteImg).performClick();
		assertEquals("删除成功", awaitAlert());
		// After the delete only the header remains, and the loop below proves id 34 is gone from
		// the server's dynamics.
		assertEquals(1, list.getAdapter().getCount());
		for (Object o : server.getData().getJSONArray("dynamics")) {
			assertNotEquals("34", ((JSONObject) o).getString("id"));
		}
	}

	@Test
	public void reusedRowShowsOnlyItsOwnPicture() throws Exception {
		open(MessageSCUAct.TYPE_SEND, 20);
		((DynamicListInfoDTO) list.getAdapter().getItem(1)).setImages(JSONArray.parseArray("[\"img_n2\"]")); // not loaded yet
		reusedRow(list, 3, 1, R.id.pictureImg); // 班级话题12, img_t3
	}
}
