package com.albeno.android.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Alerts with one OK button. Made in field initialisers, before the activity is attached, so the
 * dialog itself is only built when shown.
 */
public class MyAlertDialog {

	private final Activity activity;

	public MyAlertDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the message; with finish true, OK also closes the activity.
	 */
	public void alert(String title, String message, final boolean finish) {
		if (activity.isFinishing()) {
			return;
		}
		Activity host = activity.getParent() != null ? activity.getParent() : activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(host).setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish) {
							activity.finish();
						}
					}
				});
		if (title != null && !title.equals("")) {
			builder.setTitle(title);
		}
		builder.show();
	}

	/**
	 * As alert; an empty message is replaced by the wording of the failure's type (0 data, 1
	 * network).
	 */
	public void alertWithExceptionType(String title, String message, int type, boolean finish) {
		if (message == null || message.equals("")) {
			message = type == 1 ? "网络连接失败，请稍后重试" : "数据错误，请稍后重试";
		}
		alert(title, message, finish);
	}
}
