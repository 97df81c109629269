/*
 * Opens the shared detail screen for homework; loading, display and collecting all come from
 * DynamicDetailAct unchanged.
 */
package com.albeno.android.ui.home.homework;

import android.content.Context;

import com.albeno.android.ui.home.DynamicDetailAct;

/**
 * 作业详情
 */
public class HomeWorkDetailAct extends DynamicDetailAct {

	public static void actionHomeWorkDetailAct(Context context, String id, String studentId, boolean isCollect) {
		start(context, HomeWorkDetailAct.class, id, studentId, isCollect);
	}
}
