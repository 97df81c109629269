/*
 * Tests the vote flow that starts from the message list. An open vote opens SupportDetailAct,
 * which refuses to submit until support or oppose is chosen. A vote that is already cast, or is
 * overdue, opens SupportOverDetailAct with its counts and status instead. That result screen leads
 * to SupportOverSuggestAct, a paged list of the non-blank remarks. Results are checked on screen
 * and in the server's "votes" array. Positions 18 and 19 of the first page are fixed by the seed
 * data.
 */
package com.albeno.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.home.support.SupportDetailAct;
import com.albeno.android.ui.home.support.SupportOverDetailAct;
import com.albeno.android.ui.home.support.SupportOverSuggestAct;
import com.albeno.android.ui.message.MessageAct;

import org.junit.Test;

public class SupportDetailActTest extends AppTestBase {

	/**
	 * Reads the text of the TextView with the given id inside any view; it serves both activity
	 * decor views and adapter row views.
	 */
	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void openVoteIsVotedAndThenShowsItsResult() throws Exception {
		login();
		MessageAct messages = start(MessageAct.class);
		ListView list = (ListView) messages.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() == 22);
		list.performItemClick(null, 18, 18); // 家长会时间投票, open
		SupportDetailAct vote = open(nextStarted());
		waitFor(() -> text(vote.getWindow().getDecorView(), R.id.titleTxt).equals("家长会时间投票"));
		// Submitting with neither radio checked must give the alert asking for support or
		// opposition, before any choice or remark is set.
		click(vote, R.id.submitBtn);
		assertEquals("请选择支持或反对", awaitAlert());
		((RadioButton) vote.findViewById(R.id.opposeRadio)).setChecked(true);
		type(vote, R.id.remarkEdit, "周日更方便");
		click(vote, R.id.submitBtn);
		assertEquals("投票成功", awaitAlert());
		assertTrue(vote.isFinishing());
		// The new vote is read at index 20, so the seed array holds 20 entries and the submit
		// appends one; dynamicId 16 belongs to the row at position 18, support is false from the
		// oppose radio, and the remark is the typed text.
		JSONObject saved = server.getData().getJSONArray("votes").getJSONObject(20);
		assertEquals("16", saved.getString("dynamicId"));
		assertFalse(saved.getBooleanValue("support"));
		assertEquals("周日更方便", saved.getString("remark"));

		// After a refresh the row's DTO reports isVoted, and the same position now opens the
		// result screen rather than the form, showing the one opposing vote and the still-open
		// status.
		messages.onRefresh();
		waitFor(() -> ((DynamicListInfoDTO) list.getAdapter().getItem(18)).isVoted());
		list.performItemClick(null, 18, 18);
		SupportOverDetailAct result = open(nextStarted());
		View root = result.getWindow().getDecorView();
		waitFor(() -> text(root, R.id.opposeTxt).equals("反对：1"));
		assertEquals("支持：0", text(root, R.id.supportTxt));
		assertEquals("投票进行中", text(root, R.id.statusTxt));
	}

	@Test
	public void overdueVoteShowsCountsAndItsRemarks() throws Exception {
		login();
		MessageAct messages = start(MessageAct.class);
		ListView list = (ListView) messages.findViewById(R.id.list_refresh);
		waitFor(() -> list.getAdapter().getCount() == 22);
		list.performItemClick(null, 19, 19); // 春游地点投票, overdue
		SupportOverDetailAct result = open(nextStarted());
		View root = result.getWindow().getDecorView();
		// The overdue vote has 13 for and 7 against, 20 votes in all, and its status reads as
		// closed.
		waitFor(() -> text(root, R.id.supportTxt).equals("支持：13"));
		assertEquals("反对：7", text(root, R.id.opposeTxt));
		assertEquals("投票已截止", text(root, R.id.statusTxt));

		click(result, R.id.remarkLayout);
		SupportOverSuggestAct remarks = open(nextStarted());
		ListView remarkList = (ListView) remarks.findViewById(R.id.list_refresh);
		// A page covers 15 votes but drops blank remarks, so it gives fewer than 15 rows; position
		// 1 is the first remark after the header.
		waitFor(() -> remarkList.getAdapter().getCount() == 13); // header, 11 of the first 15 are not empty, footer
		assertEquals("家长意见2", text(remarkList.getAdapter().getView(1, null, remarkList), R.id.contentTxt));
		// Position 12 is the footer, and clicking it loads the remaining 5 votes; 4 more remarks
		// and no footer give 16 items, the last being the twentieth vote's remark.
		remarkList.getAdapter().getView(12, null, remarkList).performClick();
		waitFor(() -> remarkList.getAdapter().getCount() == 16); // header, 15 remarks
		assertEquals("家长意见20", text(remarkList.getAdapter().getView(15, null, remarkList), R.id.contentTxt));
	}

	@Test
	public void remarkPageWithOnlyBlankRemarksKeepsTheListAndPaging() throws Exception {
		login();
		JSONArray votes = server.getData().getJSONArray("votes");
		// Indexes 15 to 19 are changed in place and from 20 on each add lands at index i, which
		// holds only if the seed array has exactly 20 entries; votes at indexes 30 to 34 get
		// remarks numbered 31 to 35, and the rest are blank.
		for (int i = 15; i < 35; i++) { // page 2 blank, page 3 with remarks
			if (i >= 20) {
				votes.add(new JSONObject().fluentPut("dynamicId", "15").fluentPut("personId", "p" + i));
			}
			votes.getJSONObject(i).put("remark", i < 30 ? "" : "家长意见" + (i + 1));
		}
		SupportOverSuggestAct.actionSupportOverSuggestAct(launcher(), "15");
		SupportOverSuggestAct remarks = open(nextStarted());
		ListView remarkList = (ListView) remarks.findViewById(R.id.list_refresh);
		waitFor(() -> remarkList.getAdapter().getCount() == 13);
		// The second page holds only blank remarks, so after pending tasks drain the count must
		// still be 13: the list neither shrinks nor loses its footer.
		remarkList.getAdapter().getView(12, null, remarkList).performClick();
		drainTasks();
		assertEquals(13, remarkList.getAdapter().getCount());
		remarkList.getAdapter().getView(12, null, remarkList).performClick();
		// The next footer click reaches the third page: header, 11 plus 5 remarks, and no footer
		// make 17, with the last remark numbered 35.
		waitFor(() -> remarkList.getAdapter().getCount() == 17);
		assertEquals("家长意见35", text(remarkList.getAdapter().getView(16, null, remarkList), R.id.contentTxt));
	}
}
