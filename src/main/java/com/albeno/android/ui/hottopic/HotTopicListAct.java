/*
 * Shows a paged, pull-to-refresh list of topics for one catalog id passed in the launching Intent,
 * with up to four thumbnails per row. onCreate reads the extras, registers this activity as the
 * XListView's refresh, load-more and item-click listener, and starts the first GetTopicListTask.
 * The task fetches page mCurrentPage in pages of 10 and hands the rows to ListAdapter, which
 * replaces its rows on page 1 and appends them on later pages. mCurrentPage and mHasMorePage are
 * shared between the listener callbacks and the task, and the page counter moves forward only
 * after a full page arrives.
 */
package com.albeno.android.ui.hottopic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.dto.TopicListInfoDTO;
import com.albeno.android.dto.TopicListMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.ui.common.XListView;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.Config;
import com.albeno.android.util.ScreenUtil;

import java.util.ArrayList;

public class HotTopicListAct extends BasicLoadedAct implements View.OnClickListener,
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * actionHotTopicListAct writes the extras under these keys and onCreate reads them back, so
	 * both sides must keep using the same keys.
	 */
	private static String TITLE = "TITLE";
	private static String CATALOG_ID = "catalogId";
	private String mTitle;
	private String mCatalogId = "-1";
	private XListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * onRefresh resets this to 1, and onPostExecute increments it only after a full page with more
	 * to come. Between loads it therefore names the next page to request.
	 */
	private int mCurrentPage = 1; // 当前页
	private boolean mHasMorePage = false; // 是否有更多页
	private GetTopicListTask mGetTopicListTask;
	private User mUser;
	private LayoutInflater mInflater;
	private AsyncImageLoader imageLoader;
	/**
	 * Built from this activity at field initialisation; onPostExecute uses it to report a failed
	 * request.
	 */
	private MyAlertDialog alert=new MyAlertDialog(this);
	

	// ==========action==============
	public static void actionHotTopicListAct(Context context, String title,
			String catalogId) {
		// An explicit Intent whose title and catalog id are read back by onCreate through
		// getIntent.
		Intent intent = new Intent();
		intent.putExtra(TITLE, title);
		intent.putExtra(CATALOG_ID, catalogId);
		intent.setClass(context, HotTopicListAct.class);
		context.startActivity(intent);
	}

	// ==========生命周期==============
	@Override
	protected void onCreate() {
		// The current user is read here, again in onResume, and again on every task run, so each
		// request uses whoever is logged in at that moment.
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		imageLoader = AsyncImageLoader.getInstance(this, 0.1f, "guardian/cache");
		mTitle = getIntent().getStringExtra(TITLE);
		mCatalogId = getIntent().getStringExtra(CATALOG_ID);
		setContentView(R.layout.hot_topic_list_act);
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setTitle(mTitle);
		mTitleBar.setOnClickListener(this);
		mListView = (XListView) findViewById(R.id.list_refresh);
		mListView.setXListViewListener(this);
		// With both flags enabled, the list calls onRefresh on pull-down and onLoadMore on
		// reaching the footer.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListAdapter = new ListAdapter(this);
		mListView.setAdapter(mListAdapter);
		// mCurrentPage is still 1 here, so this first load shows the full loading state and
		// replaces the adapter's rows.
		getTopicListTask();
	}

	@Override
	protected void onResume() {

		super.onResume();
		ScreenUtil.setScale(HotTopicListAct.this);
		mUser = LoginPreference.getInstance(this).getCurrentUser();

	}

	// ==========私有方法==============
	private void getTopicListTask() {
		// execute returns the task itself; it is kept so that onDestroy, or the next load, can
		// cancel it.
		cancelAsyncTask(mGetTopicListTask);
		mGetTopicListTask = (GetTopicListTask) new GetTopicListTask()
				.execute();
	}

	private boolean isFirstPage() {
		// Page 1 decides both the loading state and whether new rows replace or extend the
		// adapter.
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
		// Going back to page 1 makes onPostExecute replace the rows instead of appending to them.
		mCurrentPage = 1;
		getTopicListTask();
	}

	@Override
	public void onLoadMore() {
		// With no further pages, no request is made and only the footer is removed.
		if (mHasMorePage) {
			getTopicListTask();
		} else {
			mListView.removeFooter();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Adapter adapter = parent.getAdapter();
		TopicListInfoDTO dto = (TopicListInfoDTO) adapter.getItem(position);
		dto.getId();
	}

	private class GetTopicListTask extends
			AsyncTask<String, Void, TopicListMsgDTO> {
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Only the first page shows the full loading state. Later pages rely on the list's own
			// footer.
			if (isFirstPage()) {
				mHandler.progress(State.LOADING);
			}
		}

		@Override
		protected TopicListMsgDTO doInBackground(String... params) {
			TopicListMsgDTO topicListDTO = null;
			String userId = "";
			String httpSessionId = "";
			// Read on the background thread; with no user, the request is sent with an empty user
			// id and session id.
			mUser = LoginPreference.getInstance(HotTopicListAct.this)
					.getCurrentUser();
			if (mUser != null) {
				userId = mUser.getId();
				httpSessionId = mUser.getSessionId();
			}
			try {
				// The page size "10" must match the 10 that onPostExecute compares against when it
				// decides whether more pages exist.
				topicListDTO = getAppContext().getApiManager().topicList(userId, httpSessionId,
						String.valueOf(mCurrentPage), "10", mCatalogId);
			} catch (MessagingException e) {
				// On failure the method returns null, and the message and exception type are kept
				// for onPostExecute to show.
				msg = e.getMessage();
				type = e.getExceptionType();
			}
			return topicListDTO;
		}

		@Override
		protected void onPostExecute(TopicListMsgDTO result) {
			
			if (isFirstPage()) {
				mHandler.progress(State.LOADED);
			}
			//数据加载好后,完成刷新
			mListView.onLoaded();

			if (result != null) {
				if(result.getInfo().size()>0){
					// Example: 10 rows on page 3 of 5 means more pages; 10 rows on page 5 of 5
					// means none; 7 rows means none whatever the total.
					mHasMorePage = result.getInfo().size()==10
							&& mCurrentPage != result.getPageInfo().getTotalPage();
					if (isFirstPage()) {
						mListAdapter.setList(result.getInfo());
					} else {
						mListAdapter.addList(result.getInfo());
					}
					if (mHasMorePage) {
						mCurrentPage++;
						mListView.addFooter();
					} else {
						mListView.removeFooter();
					}
				}else{
					// An empty first page clears every row; a later one keeps them.
					// setList(null) is fine because getCount then returns 0.
					if (isFirstPage()) {
						mListAdapter.setList(null);
					}
					mListView.removeFooter();
				}

			} else {
				// Uses the message and type saved in doInBackground; both are still empty if the
				// API returned null without throwing.
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}

	public class ListAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<TopicListInfoDTO> msgList = new ArrayList<TopicListInfoDTO>();

		public ListAdapter(Context context) {
			this.mContext = context;
			// Sets the activity-level mInflater, which getView uses to inflate rows.
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// msgList is null after setList(null), so the count falls back to 0.
			return msgList != null ? msgList.size() : 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		public void setList(ArrayList<TopicListInfoDTO> list) {
			// Stores the caller's list itself, so a later addList appends into that same list
			// object.
			msgList = list;
			notifyDataSetInvalidated();
		}

		public void addList(ArrayList<TopicListInfoDTO> list) {
			// After setList(null), appending falls back to setList so the adapter gets a list
			// again.
			if (msgList != null) {
				msgList.addAll(list);
				this.notifyDataSetChanged();
			} else {
				this.setList(list);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ListViewItem holderView;
			// A new row is inflated and scaled once, and its views are cached in a ListViewItem
			// tag. Recycled rows take their views from that tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.hot_topic_item, null);
				holderView = new ListViewItem();
				holderView.mTitleTxt = (TextView) convertView
						.findViewById(R.id.titleTxt);
				holderView.mPeopleTxt = (TextView) convertView
						.findViewById(R.id.peopleTxt);
				holderView.mContentTxt = (TextView) convertView
						.findViewById(R.id.contentTxt);
				holderView.mImgLayout = (LinearLayout) convertView
						.findViewById(R.id.imgLayout);
				// Each view is scaled through ScreenUtil once, when its row is inflated.
				ScreenUtil.scaleProcess(holderView.mImgLayout, 0);
				holderView.mImg01 = (ImageView) convertView
						.findViewById(R.id.img01);
				ScreenUtil.scaleProcess(holderView.mImg01, 0);
				holderView.mImg02 = (ImageView) convertView
						.findViewById(R.id.img02);
				ScreenUtil.scaleProcess(holderView.mImg02, 0);
				holderView.mImg03 = (ImageView) convertView
						.findViewById(R.id.img03);
				ScreenUtil.scaleProcess(holderView.mImg03, 0);
				holderView.mImg04 = (ImageView) convertView
						.findViewById(R.id.img04);
				ScreenUtil.scaleProcess(holderView.mImg04, 0);
				convertView.setTag(holderView);
			} else {
				holderView = (ListViewItem) convertView.getTag();
			}
			holderView.mPeopleTxt.setText(msgList.get(position).getPartCount()+"人参与");
			// Recycled rows keep the previous row's visibility and pictures, so every image slot
			// is hidden and emptied first. Only the slots this row needs are shown again.
			holderView.mImgLayout.setVisibility(View.GONE);
			holderView.mImg01.setVisibility(View.INVISIBLE);
			holderView.mImg02.setVisibility(View.INVISIBLE);
			holderView.mImg03.setVisibility(View.INVISIBLE);
			holderView.mImg04.setVisibility(View.INVISIBLE);
			holderView.mImg01.setImageBitmap(null);
			holderView.mImg02.setImageBitmap(null);
			holderView.mImg03.setImageBitmap(null);
			holderView.mImg04.setImageBitmap(null);
			holderView.mTitleTxt.setText(msgList.get(position).getTitle());
			holderView.mContentTxt.setText(msgList.get(position).getText());

			// 后台返回
			ArrayList<String> images = msgList.get(position).getImages();
			// Assumes getImages never returns null. Zero images hides the whole image strip.
			int imgSize = images.size();
			if (imgSize == 0) {
				holderView.mImgLayout.setVisibility(View.GONE);
			} else {
				holderView.mImgLayout.setVisibility(View.VISIBLE);
			}
			// Only indices 0 to 3 fill a slot, so any fifth or later image is ignored.
			for (int j = 0; j < imgSize; j++) {

				if (j == 0) {
					holderView.mImg01.setVisibility(View.VISIBLE);

					final String imgId = msgList.get(position).getImages()
							.get(j);
					// The requested width is a sixth of screenWidth; for example, 1080 gives 180.
					// The same value is passed to the loader as the target width.
					int picWidth = screenWidth / 6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]
							+ "/dynamic/img/topic/getSizedImg.jpg?imgId="
							+ imgId + "&width=" + picWidth + "&fillWhite=true";
					Log.e("caget", "url = " + url);
					// The callback captures this holder and sets the bitmap on its image view when
					// the load completes, unless the reused row has been given another URL since.
					holderView.mImg01.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageURL) {
							if (imageURL.equals(holderView.mImg01.getTag())) {
								holderView.mImg01.setImageBitmap(bitmap);
							}

						}

					}, picWidth, "topic_list_" + imgId + ".assx", true);
				} else if (j == 1) {
					holderView.mImg02.setVisibility(View.VISIBLE);

					final String imgId = msgList.get(position).getImages()
							.get(j);
					int picWidth = screenWidth / 6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]
							+ "/dynamic/img/topic/getSizedImg.jpg?imgId="
							+ imgId + "&width=" + picWidth + "&fillWhite=true";
					holderView.mImg02.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageURL) {
							if (imageURL.equals(holderView.mImg02.getTag())) {
								holderView.mImg02.setImageBitmap(bitmap);
							}

						}

					}, picWidth, "topic_list_" + imgId + ".assx", true);
				} else if (j == 2) {
					holderView.mImg03.setVisibility(View.VISIBLE);

					final String imgId = msgList.get(position).getImages()
							.get(j);
					int picWidth = screenWidth / 6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]
							+ "/dynamic/img/topic/getSizedImg.jpg?imgId="
							+ imgId + "&width=" + picWidth + "&fillWhite=true";
					holderView.mImg03.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageURL) {
							if (imageURL.equals(holderView.mImg03.getTag())) {
								holderView.mImg03.setImageBitmap(bitmap);
							}

						}

					}, picWidth, "topic_list_" + imgId + ".assx", true);
				} else if (j == 3) {
					holderView.mImg04.setVisibility(View.VISIBLE);

					final String imgId = msgList.get(position).getImages()
							.get(j);
					int picWidth = screenWidth / 6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]
							+ "/dynamic/img/topic/getSizedImg.jpg?imgId="
							+ imgId + "&width=" + picWidth + "&fillWhite=true";
					holderView.mImg04.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageURL) {
							if (imageURL.equals(holderView.mImg04.getTag())) {
								holderView.mImg04.setImageBitmap(bitmap);
							}

						}

					}, picWidth, "topic_list_" + imgId + ".assx", true);
				}

			}

			return convertView;
		}

	}

	/**
	 * Caches one row's views so getView does not call findViewById each time a row is recycled.
	 */
	public class ListViewItem {
		public TextView mTitleTxt;
		public TextView mPeopleTxt;
		public TextView mContentTxt;
		public LinearLayout mImgLayout;

		public ImageView mImg01, mImg02, mImg03, mImg04;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any fetch still running so that onPostExecute does not update the views after
		// the activity is destroyed.
		cancelAsyncTask(mGetTopicListTask);
	}

}
