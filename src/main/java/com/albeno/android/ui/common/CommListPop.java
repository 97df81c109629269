package com.albeno.android.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A popup list of texts; a tap hands the row to the listener, with the typeId the popup was made
 * with, and closes the popup.
 */
public class CommListPop {

	public interface CommListPopClickListener {
		void onCommListPopClick(int itemPosition, int typeId, String data);
	}

	private final Context mContext;
	private final int mTypeId;
	private String[] mDataList = new String[0];
	private CommListPopClickListener mListener;

	public CommListPop(Context context, int typeId) {
		mContext = context;
		mTypeId = typeId;
	}

	public void setListPopDataList(String[] dataList) {
		mDataList = dataList;
	}

	public void setOnListPopClickListener(CommListPopClickListener listener) {
		mListener = listener;
	}

	public void showPopupWindow() {
		new AlertDialog.Builder(mContext).setItems(mDataList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.onCommListPopClick(which, mTypeId, mDataList[which]);
				}
			}
		}).show();
	}
}
