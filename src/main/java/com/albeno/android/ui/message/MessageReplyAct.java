/*
 * Shows the paged list of replies to one dynamic and lets the user post a new reply, either to the
 * dynamic or to a reply picked from the list. GetReplyListTask loads one page at a time into
 * ListAdapter, and mCurrentPage and mHasMorePage decide whether the next load replaces or appends.
 * Tapping a row stores that reply's id in mSelectParentId, which ReplyTask sends with the typed
 * text. After a successful reply the selection and text are cleared and the list is reloaded from
 * page 1.
 */
package com.albeno.android.ui.message;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.dto.DynamicREplyListParentDTO;
import com.albeno.android.dto.DynamicReplyListInfoDTO;
import com.albeno.android.dto.DynamicReplyListMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.ui.common.XListView;

import java.util.ArrayList;

/**
 *	回复信息
 */
public class MessageReplyAct extends BasicLoadedAct implements View.OnClickListener, 
XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * 动态ID
	 */
	private String mDynamicId;
	/**
	 * Read once in onCreate; its id and session id go with every list and reply request.
	 */
	private User mUser; 
	/**
	 * Set by the ListAdapter constructor, not by this class, so the adapter must be built before
	 * getView runs.
	 */
	private LayoutInflater mInflater;
	/**
	 * 当前页
	 */
	private int mCurrentPage = 1;
	/**
	 * 是否有更多页
	 */
	private boolean mHasMorePage = false;
	/**
	 * 回复列表ListView
	 */
	private XListView mListView;
	/**
	 * 回复列表ListView适配器
	 */
	private ListAdapter mListAdapter;
	/**
	 * Kept so onDestroy can cancel it; a new load overwrites the previous reference.
	 */
	private GetReplyListTask mGetReplyListTask;
	private ReplyTask mReplyTask;
    private Button mSubmitBtn;
    private MyAlertDialog alert = new MyAlertDialog(this);
    private EditText mContentEdit;
    /**
     * Stays null until a row is tapped and is reset to null after a successful reply.
     */
    private String mSelectParentId;

	/**
	 * The id is passed as the "ID" extra, which onCreate reads back into mDynamicId.
	 */
	public static void actionMessageReplyAct(Context context, String id) {
		Intent intent = new Intent();
		intent.setClass(context, MessageReplyAct.class);
		intent.putExtra("ID", id);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		mDynamicId = getIntent().getStringExtra("ID");

		mUser = LoginPreference.getInstance(this).getCurrentUser();
		
		setContentView(R.layout.message_reply_act);
		
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);
        
        mListView = (XListView) findViewById(R.id.list_refresh);
        mListView.setXListViewListener(this);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setOnItemClickListener(this);
        mListAdapter = new ListAdapter(this);
        mListView.setAdapter(mListAdapter);
        
        mContentEdit = (EditText)findViewById(R.id.contentEdit);
        mSubmitBtn = (Button)findViewById(R.id.sendBtn);
        mSubmitBtn.setOnClickListener(this);
        
        // Starts the first load with mCurrentPage at 1, so its result replaces the adapter
        // contents.
        getReplyList();
	}
	
	private void getReplyList() {
		// Every load, whether first, refresh or next page, goes through here and requests whatever
		// page mCurrentPage holds; a load still running is cancelled first.
		cancelAsyncTask(mGetReplyListTask);
		mGetReplyListTask = (GetReplyListTask) new GetReplyListTask().execute();
	}
	
	/**
	 * 是否第一页
	 */
	private boolean isFirstPage() {
		return mCurrentPage == 1;
	}
	
    private class GetReplyListTask extends AsyncTask<String, Void, DynamicReplyListMsgDTO> {
		private String msg = "";
		private int type;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list load and the reply post both show and hide progress through this same
			// handler.
			mHandler.progress(State.LOADING);
		}

		@Override
		protected DynamicReplyListMsgDTO doInBackground(String... params) {
			try {
				return getAppContext().getApiManager().dynamicReplyList(mUser.getId(), mUser.getSessionId(),
						mDynamicId, mCurrentPage, 20);
			} catch (MessagingException e) {
				// The message and type are stored on failure, and onPostExecute then receives null
				// and shows them.
				msg = e.getMessage();
				type = e.getExceptionType();
			}
			return null;
		}

		@Override
		protected void onPostExecute(DynamicReplyListMsgDTO result) {
			mHandler.progress(State.LOADED);
			mListView.onLoaded();
			if (result != null) {
				ArrayList<DynamicReplyListInfoDTO> list = result.getInfo();
				if (list.size() > 0) {
					// More pages exist only when this page came back full and is not the last.
					// With 3 total pages, page 2 returning 20 rows gives true, and page 3 gives
					// false.
					mHasMorePage = list.size() == 20 && mCurrentPage != result.getPageInfo().getTotalPage();
					// This check runs before mCurrentPage is advanced, so it still refers to the
					// page that was just loaded.
					if (isFirstPage()) {
						mListAdapter.setList(list);
					} else {
						mListAdapter.addList(list);
					}
					if (mHasMorePage) {
						// Advancing here means the next onLoadMore fetches the following page; it
						// only happens when mHasMorePage is true.
						mCurrentPage += 1;
						mListView.addFooter();
					} else {
						mListView.removeFooter();
					}
				} else {
					// An empty first page clears the whole list; a later one keeps the rows.
					if (isFirstPage()) {
						mListAdapter.setList(null);
					}
					mListView.removeFooter();
				}
			} else {
				if (isFirstPage()) {
					mListAdapter.setList(null);
				}
				mListView.removeFooter();
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}
	
	/**
	 * Backs the list with one ArrayList of replies that is either replaced by setList or extended
	 * by addList.
	 */
	public class ListAdapter extends BaseAdapter {
		private ArrayList<DynamicReplyListInfoDTO> msgList = new ArrayList<DynamicReplyListInfoDTO>();
		private Context mContext;
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			int count = 0;
			// msgList can be null because setList(null) is used to clear the list.
			if (msgList != null)
				count = msgList.size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setList(ArrayList<DynamicReplyListInfoDTO> list) {
			// The given list is kept as it is rather than copied, so a later addList appends to
			// the caller's list.
			msgList = list;
			notifyDataSetInvalidated();
		}

		public void addList(ArrayList<DynamicReplyListInfoDTO> list) {
			// After a clear, msgList is null and there is nothing to append to, so the new page
			// becomes the whole list.
			if (msgList != null) {
				msgList.addAll(list);
				notifyDataSetChanged();
			} else{
				setList(list);
			}
		}

		public ArrayList<DynamicReplyListInfoDTO> getList() {
			return msgList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewItem holderView;
			// Rows are recycled: a new row is inflated and its TextViews are cached in a
			// ListViewItem tag only the first time.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_reply_list_item, null);
				holderView = new ListViewItem();
				holderView.mNameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
				holderView.mTimeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				holderView.mContentTxt = (TextView)convertView.findViewById(R.id.contentTxt);
				holderView.mParentTxt = (TextView)convertView.findViewById(R.id.parentTxt);
				convertView.setTag(holderView);
			} else {
				holderView = (ListViewItem) convertView.getTag();
			}
			
			String name = msgList.get(position).getCallName();
			holderView.mNameTxt.setText(name);
			
			String time = msgList.get(position).getSysDatetime();
			holderView.mTimeTxt.setText(time);
			
			String content = msgList.get(position).getText();
			holderView.mContentTxt.setText(content);
			
			DynamicREplyListParentDTO parentDTO = msgList.get(position).getParentReply();
			// The quoted parent line is shown only for replies to another reply, and it is hidden
			// again on recycled rows.
			if(parentDTO != null){
				holderView.mParentTxt.setVisibility(View.VISIBLE);
				String parentName = parentDTO.getCallName();
				String parentContent = parentDTO.getText();
				holderView.mParentTxt.setText(parentName + ":" + parentContent);
			} else {
				holderView.mParentTxt.setVisibility(View.GONE);
			}
		
			return convertView;
		}
	}
	
	public class ListViewItem {
		public TextView mNameTxt;
		public TextView mTimeTxt;
		public TextView mContentTxt;
		public TextView mParentTxt;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendBtn:
			// A send with empty text is ignored and no request is made.
			if(!mContentEdit.getText().toString().equals("")){
				doReplyTask();
			}
			break;
			
		case R.id.title_img_left:
			finish();
			break;
			
		default:
			break;
		}
	}

	private void doReplyTask() {
		mReplyTask = (ReplyTask) new ReplyTask().execute();
	}
	
	private class ReplyTask extends AsyncTask<String, Void, Integer> {

		private int type;
		private String msg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The text is read from the EditText when the task runs, together with the current
				// parent selection.
				getAppContext().getApiManager().dynamicReply(mUser.getId(), mUser.getSessionId(), mDynamicId, mContentEdit.getText().toString(), mSelectParentId);
				return 1;
			} catch (MessagingException e) {
				type = e.getExceptionType();
				msg = e.getMessage();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			if (result == 1) {
				alert.alert("", "回复成功", false);
				mSelectParentId = null;
				mContentEdit.setText("");
				// Resets to page 1 and reloads so the new reply appears.
				onRefresh();
			} else {
				// Shows the exception message stored in doInBackground.
				alert.alert("", msg, false);
			}
		}
	}

	@Override
	public void onRefresh() {
		mCurrentPage = 1;
		getReplyList();
	}

	@Override
	public void onLoadMore() {
		// When no further page exists, the footer is removed instead of loading.
		if (mHasMorePage)
			getReplyList();
		else
			mListView.removeFooter();
	}

	/**
	 * ListView点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position - 1 converts the ListView position to an adapter index, which assumes one row
		// comes before the replies.
		mSelectParentId = mListAdapter.getList().get(position-1).getId();
		String selectParentName = mListAdapter.getList().get(position-1).getCallName();
		mContentEdit.setText("");
		// Old text is cleared and the hint names the reply being answered; the next send goes to
		// that reply.
		mContentEdit.setHint("回复 " + selectParentName + ":");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAsyncTask(mGetReplyListTask);
		cancelAsyncTask(mReplyTask);
	}
}
