/*
 * Opens the shared detail screen for a school notice; loading, display and collecting all come
 * from DynamicDetailAct unchanged.
 */
package com.albeno.android.ui.home.notice;

import android.content.Context;

import com.albeno.android.ui.home.DynamicDetailAct;

/**
 * 通知详情
 */
public class NoticeSchoolDetailAct extends DynamicDetailAct {

	public static void actionNoticeSchoolDetailAct(Context context, String id, String studentId, boolean isCollect) {
		start(context, NoticeSchoolDetailAct.class, id, studentId, isCollect);
	}
}
