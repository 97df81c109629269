/*
 * Tests HotTopicListAct for catalog "2", opened through actionHotTopicListAct. The list pages
 * topics ten at a time, shows thumbnails, and on refresh goes back to the first page. openCatalog
 * logs in, opens the screen and stores it and its ListView in the fields that both tests read.
 */
package com.albeno.android.ui.hottopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.dto.TopicListInfoDTO;
import com.albeno.android.host.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HotTopicListActTest extends AppTestBase {

	private HotTopicListAct topics;
	private ListView list;

	private void openCatalog() throws Exception {
		login();
		HotTopicListAct.actionHotTopicListAct(launcher(), "教学交流", "2");
		topics = open(nextStarted());
		list = (ListView) topics.findViewById(R.id.list_refresh);
	}

	@Test
	public void catalogTopicsArePagedByTen() throws Exception {
		openCatalog();
		waitFor(() -> list.getAdapter().getCount() == 12); // header, 10 topics, footer
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("张老师的话题2", ((TextView) row.findViewById(R.id.titleTxt)).getText().toString());
		assertEquals("分享一些教学心得。", ((TextView) row.findViewById(R.id.contentTxt)).getText().toString());
		// A topic with no participants reads "0人参与".
		assertEquals("0人参与", ((TextView) row.findViewById(R.id.peopleTxt)).getText().toString());
		// The footer click adds a second page of 7 topics; 18 items with no footer show that the
		// catalog holds 17 topics.
		list.getAdapter().getView(11, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 18); // header, 17 topics
		View oldest = list.getAdapter().getView(17, null, list);
		assertEquals("读书分享", ((TextView) oldest.findViewById(R.id.titleTxt)).getText().toString());
		// The oldest topic has four pictures, so img04 is visible, and its thumbnails load.
		assertEquals(View.VISIBLE, oldest.findViewById(R.id.img04).getVisibility());
		ImageView thumb = (ImageView) oldest.findViewById(R.id.img03);
		waitFor(() -> thumb.getDrawable() != null);

		topics.onRefresh(); // the pictures are cached now
		// A refresh brings the count back to 12, so it replaces the loaded pages rather than
		// appending.
		waitFor(() -> list.getAdapter().getCount() == 12);
		View refreshed = list.getAdapter().getView(6, null, list);
		assertEquals("班级话题12", ((TextView) refreshed.findViewById(R.id.titleTxt)).getText().toString());
		assertNotNull(((ImageView) refreshed.findViewById(R.id.img01)).getDrawable()); // img_t3, as above
	}

	@Test
	public void reusedRowShowsOnlyItsOwnThumbnail() throws Exception {
		openCatalog();
		waitFor(() -> list.getAdapter().getCount() == 12);
		((TopicListInfoDTO) list.getAdapter().getItem(1)).setImages(new ArrayList<>(Arrays.asList("img_h1"))); // not loaded yet
		reusedRow(list, 6, 1, R.id.img01); // 班级话题12, img_t3
	}
}
