/*
 * Checks that a topic in the message list opens HotTopicDetailAct with its title, content, author
 * and pictures. The topic is on the second page, so the test clicks the footer at position 21 and
 * then scans the rows from position 1 by title.
 */
package com.albeno.android.ui.hottopic;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.message.MessageAct;

import org.junit.Test;

public class HotTopicDetailActTest extends AppTestBase {

	@Test
	public void topicMessageOpensTheTopic() throws Exception {
		login();
		MessageAct messages = start(MessageAct.class);
		ListView list = (ListView) messages.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() > 2);
		list.getAdapter().getView(21, null, list).performClick(); // the footer: page 2
		waitFor(() -> list.getAdapter().getCount() > 22);
		int row = 1;
		while (!"读书分享".equals(((com.albeno.android.dto.DynamicListInfoDTO) list.getAdapter().getItem(row)).getTitle())) {
			row++;
		}
		list.performItemClick(null, row, row);
		HotTopicDetailAct detail = open(nextStarted());
		TextView title = (TextView) detail.findViewById(R.id.titleTxt);
		waitFor(() -> title.getText().toString().equals("读书分享"));
		assertEquals("大家最近在读什么书？", ((TextView) detail.findViewById(R.id.contentTxt)).getText().toString());
		assertEquals("王丽", ((TextView) detail.findViewById(R.id.nameTxt)).getText().toString());
		LinearLayout more = (LinearLayout) detail.findViewById(R.id.morePicLayout);
		// Four extra picture views are expected; the wait holds until both the main picture and
		// the fourth extra one have drawables, so all images were loaded.
		assertEquals(4, more.getChildCount());
		ImageView first = (ImageView) detail.findViewById(R.id.pictureImg);
		waitFor(() -> first.getDrawable() != null && ((ImageView) more.getChildAt(3)).getDrawable() != null);
	}
}
