/*
 * Shows a paged, pull-to-refresh list of remark texts for one item, fetched for the logged-in
 * user. onCreate wires up the list and starts the first load. A refresh goes back to page one, and
 * load-more asks for the next page while more pages remain. Each load runs a background task that
 * calls the API for the current page with a page size of 15. Back on the UI thread, it drops
 * entries whose remark is empty and then replaces or appends the adapter's list. mCurrentPage and
 * mHasMorePage are shared by the activity callbacks and the task, and they change only after a
 * successful, non-empty page.
 */
package com.albeno.android.ui.home.support;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.dto.VoteRemarkListInfoDTO;
import com.albeno.android.dto.VoteRemarkListMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.ui.common.XListView;

import java.util.ArrayList;

public class SupportOverSuggestAct extends BasicLoadedAct implements
		View.OnClickListener, XListView.IXListViewListener {

	private ListAdapter mListAdapter;
	private LayoutInflater mInflater;
	private XListView mListView;
	private GetRemarkListTask mGetRemarkListTask;
	private MyAlertDialog alert = new MyAlertDialog(this);
	/**
	 * The 1-based page to request next. isFirstPage uses it to decide whether results replace the
	 * list or are appended to it.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set from the total page count of the last loaded page. onLoadMore fetches only while this is
	 * true.
	 */
	private boolean mHasMorePage = false;

	private User mUser;
	private String mItemId;
	private static String ITEM_ID;

	/**
	 * Puts the item id under the ITEM_ID key, which onCreate reads back.
	 */
	public static void actionSupportOverSuggestAct(Context context, String itemId) {
		Intent intent = new Intent();
		intent.setClass(context, SupportOverSuggestAct.class);
		intent.putExtra(ITEM_ID, itemId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		mItemId = getIntent().getStringExtra(ITEM_ID);
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		setContentView(R.layout.support_over_suggest_act);

		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);

		mListView = (XListView) findViewById(R.id.list_refresh);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);

		mListAdapter = new ListAdapter(this);
		mListView.setAdapter(mListAdapter);
		loadData();
	}

	private void loadData() {
		// A load still running is cancelled, so its page cannot land after this one.
		cancelAsyncTask(mGetRemarkListTask);
		mGetRemarkListTask = (GetRemarkListTask) new GetRemarkListTask().execute();
	}

	private boolean isFirstPage() {
		return mCurrentPage == 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Going back to page 1 makes the next result replace the list and show the full-screen
		// progress state.
		mCurrentPage = 1;
		loadData();
	}

	@Override
	public void onLoadMore() {
		if (mHasMorePage) {
			loadData();
		} else {
			// No pages remain, so the footer is hidden instead of sending a request.
			mListView.removeFooter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		cancelAsyncTask(mGetRemarkListTask);
	}

	private class GetRemarkListTask extends
			AsyncTask<String, Void, VoteRemarkListMsgDTO> {

		private int type;
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first page shows full-screen progress; later pages use the list footer.
			if (isFirstPage()) {
				mHandler.progress(State.LOADING);
			}
		}

		@Override
		protected VoteRemarkListMsgDTO doInBackground(String... params) {
			VoteRemarkListMsgDTO result = null;
			try {
				// The page number is sent as a string and the page size is fixed at 15. On
				// MessagingException the result stays null, and the message and type are kept for
				// the alert in onPostExecute.
				result = getAppContext().getApiManager().voteRemarkList(
						mUser.getId(), mUser.getSessionId(),
						mItemId, mCurrentPage + "", "15");
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
			}
			return result;
		}

		@Override
		protected void onPostExecute(VoteRemarkListMsgDTO result) {
			if (isFirstPage()) {
				mHandler.progress(State.LOADED);
			}
			// Ends the list's refresh or load indicator whatever the outcome.
			mListView.onLoaded();
			if (result != null) {
				ArrayList<VoteRemarkListInfoDTO> srcList = result.getInfo();
				ArrayList<VoteRemarkListInfoDTO> infoList = new ArrayList<VoteRemarkListInfoDTO>();
				// keep only entries that carry a non-empty remark
				for (int i = 0; i < srcList.size(); i++) {
					String content = srcList.get(i).getRemark();
					if(content == null){
						content = "";
					}
					// A null remark counts as empty, so a page of 15 entries with 3 blank remarks
					// gives 12 rows.
					if(!content.equals("")){
						infoList.add(srcList.get(i));
					}
				}
				// A page whose remarks are all blank still counts, so the rows shown stay and
				// paging goes on.
				if (srcList.size() > 0 || !isFirstPage()) {
					// Compares the page just requested, before the increment below. For example,
					// page 2 of 3 gives true and page 3 of 3 gives false.
					mHasMorePage = mCurrentPage != result.getPageInfo()
							.getTotalPage();
					if (isFirstPage()) {
						mListAdapter.setList(infoList);
					} else {
						mListAdapter.addList(infoList);
					}
					if (mHasMorePage) {
						// The page advances only after a success, so a failed load asks for the
						// same page again.
						mCurrentPage++;
						mListView.addFooter();
					} else {
						mListView.removeFooter();
					}
				} else {
					// Runs only when the first page has no entries. getCount then reports 0.
					mListAdapter.setList(null);
					mListView.removeFooter();
				}
			} else {
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}

	public class ListAdapter extends BaseAdapter {

		private ArrayList<VoteRemarkListInfoDTO> msgList = new ArrayList<VoteRemarkListInfoDTO>();

		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			// Assigns the activity's mInflater field, which getView uses.
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// msgList is null after setList(null).
			return msgList == null ? 0 : msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setList(ArrayList<VoteRemarkListInfoDTO> list) {
			msgList = list;
			// Replacing the list invalidates the views rather than only signalling a change.
			notifyDataSetInvalidated();
		}

		public void addList(ArrayList<VoteRemarkListInfoDTO> list) {
			// Appending when the list is null falls back to replacing it.
			if (msgList != null) {
				msgList.addAll(list);
				notifyDataSetChanged();
			} else {
				setList(list);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListViewItem holderView;
			// Reuses a recycled row and its holder kept in the tag, so findViewById runs once per
			// row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.support_over_suggest_item_act,
						null);
				holderView = new ListViewItem();
				holderView.mContentTxt = (TextView) convertView.findViewById(R.id.contentTxt);
				convertView.setTag(holderView);
			} else {
				holderView = (ListViewItem) convertView.getTag();
			}
			holderView.mContentTxt.setText(msgList.get(position).getRemark());
			return convertView;
		}

	}

	public class ListViewItem {
		public TextView mContentTxt;
	}

}
