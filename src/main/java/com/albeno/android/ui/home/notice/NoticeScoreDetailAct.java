/*
 * Opens the shared detail screen for a score notice; loading, display and collecting all come from
 * DynamicDetailAct unchanged.
 */
package com.albeno.android.ui.home.notice;

import android.content.Context;

import com.albeno.android.ui.home.DynamicDetailAct;

/**
 * 成绩详情
 */
public class NoticeScoreDetailAct extends DynamicDetailAct {

	public static void actionNoticeScoreDetailAct(Context context, String id, String studentId, boolean isCollect) {
		start(context, NoticeScoreDetailAct.class, id, studentId, isCollect);
	}
}
