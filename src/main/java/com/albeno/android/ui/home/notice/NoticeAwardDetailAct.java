/*
 * Opens the shared detail screen for an award; loading, display and collecting all come from
 * DynamicDetailAct unchanged.
 */
package com.albeno.android.ui.home.notice;

import android.content.Context;

import com.albeno.android.ui.home.DynamicDetailAct;

/**
 * 嘉奖详情
 */
public class NoticeAwardDetailAct extends DynamicDetailAct {

	public static void actionNoticeNoticeAwardDetailAct(Context context, String id, String studentId, boolean isCollect) {
		start(context, NoticeAwardDetailAct.class, id, studentId, isCollect);
	}
}
