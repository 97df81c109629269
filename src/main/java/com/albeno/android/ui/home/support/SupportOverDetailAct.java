/*
 * Shows the result of a vote on the shared detail screen. The launch method passes a status string
 * instead of the collected flag. onCreate turns that status into an overdue or ongoing line, and
 * bindDetail adds the support and oppose counts after the base has shown the detail. A tap on the
 * remark row opens the remark list for this vote's id. Every other click goes to DynamicDetailAct.
 */
package com.albeno.android.ui.home.support;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.ui.home.DynamicDetailAct;

/**
 * 投票结果: the vote's detail, its status, the support and oppose counts, and a row with its
 * remarks.
 */
public class SupportOverDetailAct extends DynamicDetailAct {

	private static final String STATUS = "STATUS";
	private TextView mStatusTxt, mSupportTxt, mOpposeTxt;

	/**
	 * IS_COLLECT is not put in the Intent, so the right text starts as not collected until
	 * bindDetail sets the server's value.
	 */
	public static void actionSupportOverDetailAct(Context context, String id, String studentId, String status) {
		Intent intent = new Intent();
		intent.setClass(context, SupportOverDetailAct.class);
		intent.putExtra(ID, id);
		intent.putExtra(STUDENT_ID, studentId);
		intent.putExtra(STATUS, status);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mStatusTxt = (TextView) findViewById(R.id.statusTxt);
		// Only the exact value "Overdue" counts as closed. A missing status gives null, which
		// shows the vote as still running.
		mStatusTxt.setText("Overdue".equals(getIntent().getStringExtra(STATUS)) ? "投票已截止" : "投票进行中");
		mSupportTxt = (TextView) findViewById(R.id.supportTxt);
		mOpposeTxt = (TextView) findViewById(R.id.opposeTxt);
		((RelativeLayout) findViewById(R.id.remarkLayout)).setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.support_over_detail_act;
	}

	@Override
	protected void bindDetail(Object detail) {
		// The base bind runs first so the shared fields and the collect state are set; then this
		// screen adds its two counts to the same object.
		super.bindDetail(detail);
		DynamicListInfoDTO info = (DynamicListInfoDTO) detail;
		mSupportTxt.setText("支持：" + info.getSupportCount());
		mOpposeTxt.setText("反对：" + info.getOpposeCount());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.remarkLayout) {
			// This passes mId, the vote's id from the launch Intent, to the remark screen.
			SupportOverSuggestAct.actionSupportOverSuggestAct(this, mId);
		} else {
			super.onClick(v);
		}
	}
}
