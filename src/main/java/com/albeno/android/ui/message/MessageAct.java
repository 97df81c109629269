/*
 * Shows the signed-in user's school messages as a paged, pull-to-refresh list, opens a detail
 * screen that matches each message's type, and lets each row be collected, replied to or shared.
 * onCreate builds the views and the adapter, and onResume then reads the current user and either
 * shows the login prompt or starts GetMessageListTask from page 1. Each task result is written
 * into ListAdapter, whose getView binds the row, loads the avatar and picture bitmaps in the
 * background and wires the row buttons. The load task and the refresh and load-more callbacks all
 * share mCurrentPage and mHasMorePage, and those two fields decide whether a result replaces the
 * list or extends it. CollectTask flips one row's collect flag on the server and then redraws that
 * row in place.
 */
package com.albeno.android.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.dto.DynamicListMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.XListView;
import com.albeno.android.ui.home.homework.HomeWorkDetailAct;
import com.albeno.android.ui.home.notice.NoticeAwardDetailAct;
import com.albeno.android.ui.home.notice.NoticeSchoolDetailAct;
import com.albeno.android.ui.home.notice.NoticeScoreDetailAct;
import com.albeno.android.ui.home.support.SupportDetailAct;
import com.albeno.android.ui.home.support.SupportOverDetailAct;
import com.albeno.android.ui.hottopic.HotTopicDetailAct;
import com.albeno.android.ui.login.LoginAct;
import com.albeno.android.ui.main.MainTabActivity;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.BitmapUtil;
import com.albeno.android.util.Config;
import com.albeno.android.util.ScreenUtil;

import java.util.ArrayList;

/**
 * @file MessageAct.java
 *
 * @brief 消息功能界面
 *
 */
public class MessageAct extends BasicLoadedAct implements View.OnClickListener, XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	/**
	 * Holds the most recent list load so that a new load or onDestroy can cancel it.
	 */
	private GetMessageListTask mGetMessageListTask;
	/**
	 * Read again on every onResume, and null means no one is logged in. Both tasks send its id and
	 * session id with each request.
	 */
	private User mUser; // 保存用户信息
	private ImageButton menuBtn;
	private LayoutInflater mInflater;
	private XListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * One-based number of the next page to request. It is reset to 1 for a fresh load and is
	 * advanced only after a page that reports more pages to come.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set from each non-empty page result, and onLoadMore asks for another page only while it is
	 * true.
	 */
	private boolean mHasMorePage = false;
	private Button mLoginBtn;
	private LinearLayout mNoLoginLayout;
	private ImageView mNoLoginImg;
	private CollectTask mCollectTask;
	private AsyncImageLoader imageLoader;
	/**
	 * Built when the fields are initialized, with this activity as its context. It shows both
	 * collect results and load errors.
	 */
	private MyAlertDialog alert = new MyAlertDialog(this);

	@Override
	protected void onCreate() {

		imageLoader = AsyncImageLoader.getInstance(this, 0.1f, "guardian/cache");
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.message_act);
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user is read again here so that a login finished in LoginAct takes effect when this
		// screen returns. Each return also reloads the list from page 1.
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		if (mUser != null) {
			mListView.setVisibility(View.VISIBLE);
			mNoLoginLayout.setVisibility(View.INVISIBLE);
			mCurrentPage = 1;
			getMessageList();
		} else {
			mListView.setVisibility(View.INVISIBLE);
			mNoLoginLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initViews() {

		// 菜单按钮
		menuBtn = (ImageButton) findViewById(R.id.menuBtn);
		menuBtn.setOnClickListener(this);
		ScreenUtil.scaleProcess(menuBtn, 1);

		// 消息列表
		mListView = (XListView) findViewById(R.id.list_refresh);
		// Pull-to-refresh and load-more are both turned on, and both reach the server through
		// getMessageList.
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		// The ListAdapter constructor also sets the activity-wide mInflater that getView uses.
		mListAdapter = new ListAdapter(this);
		mListView.setAdapter(mListAdapter);

		// 未登录界面
		mNoLoginLayout = (LinearLayout) findViewById(R.id.noLoginLayout);
		mNoLoginImg = (ImageView) findViewById(R.id.noLoginImg);
		ScreenUtil.scaleProcess(mNoLoginImg, 0);

		// 立即登录按钮
		mLoginBtn = (Button) findViewById(R.id.loginBtn);
		mLoginBtn.setOnClickListener(this);

	}

	// 获取消息列表
	private void getMessageList() {
		// A load still running is cancelled, so its page cannot land after this one.
		cancelAsyncTask(mGetMessageListTask);
		mGetMessageListTask = (GetMessageListTask) new GetMessageListTask().execute();
	}

	private class GetMessageListTask extends AsyncTask<String, Void, DynamicListMsgDTO> {

		/**
		 * The background step copies the type and message of a MessagingException into these
		 * fields, and onPostExecute passes them to the alert.
		 */
		private int type;
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a first-page load shows the full progress state, while later pages rely on the
			// list footer.
			if (isFirstPage()) {
				mHandler.progress(State.LOADING);
			}
		}

		@Override
		protected DynamicListMsgDTO doInBackground(String... params) {
			DynamicListMsgDTO messageListDto = null;
			// Asks the server for these eight message types, 20 per page, using whatever page
			// mCurrentPage holds when doInBackground runs.
			JSONArray msgType = new JSONArray();
			try {
				msgType.add("NoticeCommon");
				msgType.add("NoticeAchieve");
				msgType.add("NoticeCommendation");
				msgType.add("NoticeCertificate");
				msgType.add("NoticeAppoint");
				msgType.add("Homework");
				msgType.add("Vote");
				msgType.add("Topic");
				messageListDto = getAppContext().getApiManager().dynamicList(mUser.getId(), mUser.getSessionId(),
						msgType, "false", mCurrentPage, "20");
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
			}
			// Stays null when the request threw, and onPostExecute treats null as a failure.
			return messageListDto;
		}

		@Override
		protected void onPostExecute(DynamicListMsgDTO result) {

			// The progress state and the list's loading indicator are ended for every outcome,
			// failure included.
			mHandler.progress(State.LOADED);
			mListView.onLoaded();

			if (result != null) {
				ArrayList<DynamicListInfoDTO> messagelist = result.getInfo();
				if (messagelist.size() > 0) {
					// More pages remain only if this page was full and is not the last one. For
					// example, 20 rows on page 2 of 5 gives true, 20 rows on page 5 of 5 gives
					// false, and 13 rows on any page gives false.
					mHasMorePage = messagelist.size() == 20 && mCurrentPage != result.getPageInfo().getTotalPage();
					// A first page, which includes a pull-to-refresh, replaces the rows, while any
					// later page is added to the end.
					if (isFirstPage()) {
						mListAdapter.setList(messagelist);
					} else {
						mListAdapter.addList(messagelist);
					}

					if (mHasMorePage) {
						// The page number is advanced only here, after a full page arrives, so the
						// next onLoadMore asks for the page that follows. A failed or empty load
						// leaves the number unchanged.
						mCurrentPage++;
						mListView.addFooter();
					} else {
						mListView.removeFooter();
					}

				} else {
					// An empty first page replaces the whole list with null (the adapter's
					// getCount() treats null as zero rows); an empty later page keeps the rows.
					if (isFirstPage()) {
						mListAdapter.setList(null);
					}
					mListView.removeFooter();
				}
			} else {
				// A failed request (MessagingException) comes back as null here: the error is
				// shown, and only a failed first page clears the list.
				if (isFirstPage()) {
					mListAdapter.setList(null);
				}
				mListView.removeFooter();
				alert.alertWithExceptionType("", msg, type, false);
			}

		}
	}

	/**
	 * onPostExecute calls this before it advances mCurrentPage, so there it still describes the
	 * page that just loaded.
	 */
	private boolean isFirstPage() {
		return mCurrentPage == 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuBtn:

			((MainTabActivity) getParent()).toggleSlidingMenu();
			break;
		case R.id.loginBtn:

			LoginAct.actionLoginAct(this);
			break;

		}
	}

	// 列表项点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<DynamicListInfoDTO> dynamicList = mListAdapter.getList();
		// The click position and the adapter index differ by one, so each field is read at
		// position - 1.
		String type = dynamicList.get(position - 1).getType();
		String itemId = dynamicList.get(position - 1).getId();
		boolean isCollect = dynamicList.get(position - 1).isCollect();
		String studentId = dynamicList.get(position - 1).getStudentId();

		Log.e("cage", "itemType = " + type + "  itemId = " + itemId + "   studentId = " + studentId + "   collect = "
				+ isCollect);
		// These type strings match the ones GetMessageListTask requests. The three award types
		// share one detail screen, and a type not listed here does nothing on click.
		if (type.equals("NoticeCommon")) {
			NoticeSchoolDetailAct.actionNoticeSchoolDetailAct(this, itemId, studentId, isCollect);// 通知
		} else if (type.equals("NoticeAchieve")) {
			NoticeScoreDetailAct.actionNoticeScoreDetailAct(this, itemId, studentId, isCollect);// 成绩
		} else if (type.equals("NoticeCommendation")) {
			NoticeAwardDetailAct.actionNoticeNoticeAwardDetailAct(this, itemId, studentId, isCollect);// 嘉奖
		} else if (type.equals("NoticeCertificate")) {
			NoticeAwardDetailAct.actionNoticeNoticeAwardDetailAct(this, itemId, studentId, isCollect);// 嘉奖
		} else if (type.equals("NoticeAppoint")) {
			NoticeAwardDetailAct.actionNoticeNoticeAwardDetailAct(this, itemId, studentId, isCollect);// 嘉奖
		} else if (type.equals("Homework")) {
			HomeWorkDetailAct.actionHomeWorkDetailAct(this, itemId, studentId, isCollect); // 作业
		} else if (type.equals("Vote")) {
			boolean isVoted = dynamicList.get(position - 1).isVoted();
			String status = dynamicList.get(position - 1).getStatus();
			// An overdue vote, or a sent vote that is already voted, opens the closed-vote screen
			// along with its status. Any other vote opens the voting screen.
			if (status.equals("Overdue") || (status.equals("Sent") && isVoted)) {
				SupportOverDetailAct.actionSupportOverDetailAct(this, itemId, studentId, status);
			} else {
				SupportDetailAct.actionSupportDetailAct(this, itemId, studentId, isCollect);// 投票
			}
		} else if (type.equals("Topic")) {
			// Topics open without the student id.
			HotTopicDetailAct.actionHotTopicDetailAct(this, itemId, isCollect);// 话题
		}

	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the next result replace the whole list.
		mCurrentPage = 1;
		getMessageList();
	}

	@Override
	public void onLoadMore() {
		// mCurrentPage was already advanced when the last full page arrived, so this fetch gets
		// the page that follows. When nothing remains, only the footer is removed.
		if (mHasMorePage) {
			getMessageList();
		} else {
			mListView.removeFooter();
		}
	}

	private void doCollectTask(int position) {
		// The adapter index is passed to the task as a string, and doInBackground parses it back.
		mCollectTask = (CollectTask) new CollectTask().execute(position + "");
	}

	// 收藏任务
	private class CollectTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Kept from doInBackground so that onPostExecute can update and redraw the same row.
		 */
		private int position;
		private String msg = "";
		/**
		 * The collect state from before the request. The server is asked for the opposite state,
		 * and this value also picks the success message.
		 */
		private boolean isCollect;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer state;
			try {
				position = Integer.valueOf(params[0]);
				String id = mListAdapter.list.get(position).getId();
				isCollect = mListAdapter.list.get(position).isCollect();
				String studentId = mListAdapter.list.get(position).getStudentId();
				getAppContext().getApiManager().dynamicPart(mUser.getId(), mUser.getSessionId(), id, studentId,
						!isCollect);
				// 1 means the server call returned without a MessagingException, and -1 means it
				// threw one.
				state = 1;
			} catch (MessagingException e) {
				msg = e.getMessage();
				state = -1;
			}
			return state;

		}

		@Override
		protected void onPostExecute(Integer result) {

			mHandler.progress(State.LOADED);

			if (result == 1) {

				if (isCollect) {
					alert.alert("", "取消收藏成功", false);
				} else {
					alert.alert("", "收藏成功", false);
				}

				// The row's model is flipped only after the server call succeeded, so a failed
				// request leaves the collect icon as it was.
				DynamicListInfoDTO model = (DynamicListInfoDTO) mListAdapter.getItem(position);
				model.setCollect(!isCollect);

				// Turns the adapter index into an index among the list's visible children. For
				// example, position 5 with one header and first visible position 3 gives child 3,
				// which is then rebound. For a row that is off screen, getChildAt returns null, so
				// getView builds a new row that is not attached and the visible list stays as it
				// is.
				View view = mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
				mListAdapter.getView(position, view, mListView);

			} else {
				alert.alert("", msg, false);
			}

		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Both background tasks are cancelled when the screen is destroyed.
		cancelAsyncTask(mGetMessageListTask);
		cancelAsyncTask(mCollectTask);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back;
		// Back is consumed here and routed to exit() from the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;

	}

	// 适配器
	public class ListAdapter extends BaseAdapter {
		/**
		 * Starts empty, but setList can make it null after an empty or failed first page. getCount
		 * and addList therefore check for null.
		 */
		private ArrayList<DynamicListInfoDTO> list = new ArrayList<DynamicListInfoDTO>();
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			// Sets the activity's mInflater rather than a field of the adapter, and getView
			// depends on this having run.
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			int result = 0;
			if (list != null) {
				result = list.size();
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Replaces the reference without copying and invalidates the list, so the rows are rebuilt
		 * from the new data.
		 */
		public void setList(ArrayList<DynamicListInfoDTO> l) {
			list = l;
			notifyDataSetInvalidated();
		}

		/**
		 * Adds to the current list, or takes over the given list when the current one was cleared
		 * to null.
		 */
		public void addList(ArrayList<DynamicListInfoDTO> l) {
			if (list != null) {
				list.addAll(l);
				notifyDataSetChanged();
			} else {
				setList(l);
			}
		}

		public ArrayList<DynamicListInfoDTO> getList() {
			return list;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ListViewItem holderView;
			// Rows are reused. A new row inflates its layout and stores a ListViewItem holder in
			// its tag, while a recycled row takes the holder back from that tag, so every field
			// below must be set again on every bind.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				holderView = new ListViewItem();
				// 头像
				holderView.mPhotoImg = (ImageView) convertView.findViewById(R.id.photoImg);
				// 名字
				holderView.mNameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
				// 职务
				holderView.mDutyTxt = (TextView) convertView.findViewById(R.id.dutyTxt);
				// 消息标签类型
				holderView.mTypeTxt = (TextView) convertView.findViewById(R.id.typeTxt);
				// 标题
				holderView.mTitleTxt = (TextView) convertView.findViewById(R.id.titleTxt);
				// 内容
				holderView.mContentTxt = (TextView) convertView.findViewById(R.id.contentTxt);
				// 图片
				holderView.mPictureImg = (ImageView) convertView.findViewById(R.id.pictureImg);
				ScreenUtil.scaleProcess(holderView.mPictureImg, 0);
				// 时间
				holderView.mTimeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				// 班级
				holderView.mClassTxt = (TextView) convertView.findViewById(R.id.classTxt);
				// 未读人数
				holderView.mUnReadTxt = (TextView) convertView.findViewById(R.id.unreadTxt);
				// 收藏部分
				holderView.mCollectLayout = (RelativeLayout) convertView.findViewById(R.id.collectLayout);
				holderView.mCollectImg = (ImageView) convertView.findViewById(R.id.collectImg);
				// 回复部分
				holderView.mReplyLayout = (RelativeLayout) convertView.findViewById(R.id.replyLayout);
				// 分享部分
				holderView.mShareLayout = (RelativeLayout) convertView.findViewById(R.id.shareLayout);

				convertView.setTag(holderView);
			} else {
				holderView = (ListViewItem) convertView.getTag();
			}

			final String type = list.get(position).getType();

			// 姓名调用API直接填充
			holderView.mNameTxt.setText(list.get(position).getPersonName());

			// 头衔
			if (type.equals("Topic")) {
				holderView.mDutyTxt.setText("");
				holderView.mDutyTxt.setVisibility(View.GONE);
			} else {
				holderView.mDutyTxt.setText(list.get(position).getClazzName() + "老师");
				holderView.mDutyTxt.setVisibility(View.VISIBLE);
			}

			// 标题
			String title = list.get(position).getName();
			// The name is preferred as the title, and the title field is used only when the name
			// is null or empty.
			if (title == null || title.equals("")) {
				title = list.get(position).getTitle();
			}
			holderView.mTitleTxt.setText(title);

			// 内容
			String content = list.get(position).getText();
			// Rows with empty text hide the content line so that it takes no space.
			if (!content.equals("")) {
				holderView.mContentTxt.setText(content);
				holderView.mContentTxt.setVisibility(View.VISIBLE);
			} else {
				holderView.mContentTxt.setText("");
				holderView.mContentTxt.setVisibility(View.GONE);
			}

			// 不同类型改标签样式
			if (type.equals("NoticeCommon")) {
				holderView.mTypeTxt.setText("通知");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_notice));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_notice_color));
			} else if (type.equals("Homework")) {
				holderView.mTypeTxt.setText("作业");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_homework));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_homework_color));
			} else if (type.equals("Vote")) {
				holderView.mTypeTxt.setText("投票");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_vote));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_vote_color));
			} else if (type.equals("NoticeCommendation")) {
				holderView.mTypeTxt.setText("嘉奖");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_award));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_award_color));
			} else if (type.equals("NoticeCertificate")) {
				holderView.mTypeTxt.setText("嘉奖");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_award));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_award_color));
			} else if (type.equals("NoticeAppoint")) {
				holderView.mTypeTxt.setText("嘉奖");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_award));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_award_color));
			} else if (type.equals("NoticeAchieve")) {
				holderView.mTypeTxt.setText("成绩");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_score));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_score_color));
			} else if (type.equals("Topic")) {
				holderView.mTypeTxt.setText("话题");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_topic));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_topic_color));
			} else {
				holderView.mTypeTxt.setText("其他");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_notice));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_notice_color));
			}

			// 头像
			String imgPath = list.get(position).getImgPath();
			final ImageView headImg = holderView.mPhotoImg;
			if (imgPath != null && !imgPath.equals("")) {
				// The avatar URL is built from the configured base URI and the image guid. The
				// default picture is drawn first while the bitmap loads.
				String pathUrl = Config.Uri.BASE_URIS[Config.VERSION] + "/dynamic/img/getImg/HeadImg.do?sizeType=b"
						+ "&guidName=" + imgPath;

				headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_default_photo));
				// The tag records the URL that this row currently wants, and the callback compares
				// against it before drawing.
				headImg.setTag(pathUrl);
				Bitmap headBitmap = imageLoader.loadBitmap(pathUrl, new AsyncImageLoader.ImageCallbackForBitmap() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						// A reused row may show another message by now.
						if (imageUrl.equals(headImg.getTag())) {
							headImg.setBackgroundDrawable(new BitmapDrawable(BitmapUtil.getCircleBitmap(imageBitmap)));
						}
					}
				}, 150, "head" + imgPath + ".assx", true);

				// A non-null return means the loader already had the bitmap, so it is drawn at
				// once and cropped to a circle, just like the result delivered in the background.
				if (headBitmap != null) {
					headImg.setBackgroundDrawable(new BitmapDrawable(BitmapUtil.getCircleBitmap(headBitmap)));
				}

			} else {
				// Clearing the tag stops a pending avatar load, started for an earlier message,
				// from landing on this row.
				headImg.setTag(null);
				headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_default_photo));
			}

			// 图片
			JSONArray imagesArray = new JSONArray();
			// Award types carry a single image URL, which is wrapped here in a one-element array.
			// Other types carry their own images array.
			if (type.equals("NoticeCommendation") || type.equals("NoticeCertificate") || type.equals("NoticeAppoint")) {
				imagesArray.add(list.get(position).getImgURL());
			} else {
				imagesArray = list.get(position).getImages();
			}
			if (imagesArray != null) {
				ArrayList<String> imgUrlList = new ArrayList<String>();
				// Topic and award entries are plain strings, while the other types hold objects
				// whose path field gives the guid. Only the first image is ever shown.
				if (type.equals("Topic")) {
					if (imagesArray.size() > 0) {
						imgUrlList.add(imagesArray.getString(0));
					}
				} else if (type.equals("NoticeCommendation") || type.equals("NoticeCertificate") || type.equals("NoticeAppoint")) {
					if (imagesArray.size() > 0) {
						imgUrlList.add(imagesArray.getString(0));
					}
				} else {
					if (imagesArray.size() > 0) {
						JSONObject jobj = (JSONObject) imagesArray.get(0);
						String imgSrc = (String) jobj.get("path");
						imgUrlList.add(imgSrc);
					}
				}

				if (imgUrlList.size() > 0) {
					String pathUrl;
					// The sized URLs ask for a width of a third of screenWidth, and the type picks
					// the endpoint. Types without their own endpoint add the row id to the image
					// path instead.
					if (type.equals("Homework")) {
						pathUrl = Config.Uri.BASE_URIS[Config.VERSION]
								+ "/dynamic/img/getSizedImg/HomeworkImg.do?guid=" + imgUrlList.get(0) + "&width="
								+ screenWidth / 3 + "&fillWhite=false";
					} else if (type.equals("NoticeCommon")) {
						pathUrl = Config.Uri.BASE_URIS[Config.VERSION]
								+ "/dynamic/img/getSizedImg/NoticeImg.do?guid=" + imgUrlList.get(0) + "&width="
								+ screenWidth / 3 + "&fillWhite=false";
					} else if (type.equals("Vote")) {
						pathUrl = Config.Uri.BASE_URIS[Config.VERSION]
								+ "/dynamic/img/getSizedImg/VoteImg.do?guid=" + imgUrlList.get(0) + "&width="
								+ screenWidth / 3 + "&fillWhite=false";
					} else if (type.equals("Topic")) {
						pathUrl = Config.Uri.BASE_URIS[Config.VERSION]
								+ "/dynamic/img/getSizedImg/TopicImg.do?guid=" + imgUrlList.get(0) + "&width="
								+ screenWidth / 3 + "&fillWhite=false";
					} else {
						pathUrl = Config.Uri.BASE_URIS[Config.VERSION] + imgUrlList.get(0) + list.get(position).getId()
								+ "&width=" + screenWidth / 3;
					}
					final ImageView pictureImg = holderView.mPictureImg;
					if (pathUrl != null && !pathUrl.equals("")) {

						holderView.mPictureImg.setVisibility(View.VISIBLE);
						// The old bitmap is cleared first so that a recycled row does not show the
						// previous picture while the new one loads. The tag check in the callback
						// works the same way as for the avatar.
						pictureImg.setImageBitmap(null);
						pictureImg.setTag(pathUrl);
						Bitmap bm = imageLoader.loadBitmap(pathUrl, new AsyncImageLoader.ImageCallbackForBitmap() {
							@Override
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								if (imageUrl.equals(pictureImg.getTag())) {
									pictureImg.setImageBitmap(imageBitmap);
								}
							}
						}, screenWidth / 4, imgUrlList.get(0) + ".assx", true);

						if (bm != null) {
							pictureImg.setImageBitmap(bm);
						}
					} else {
						holderView.mPictureImg.setVisibility(View.GONE);
					}
				} else {
					holderView.mPictureImg.setVisibility(View.GONE);
				}
			} else {
				holderView.mPictureImg.setVisibility(View.GONE);
			}

			// 未读人数
			String unReadStr = "";
			String dontReceiptNum = list.get(position).getDontReceiptNum();
			String unVotePersons = list.get(position).getUnvotePersons();
			// The unread-receipt count is preferred over the unvoted count, and with neither the
			// label is empty.
			if (dontReceiptNum != null && !dontReceiptNum.equals("")) {
				unReadStr = dontReceiptNum + "人未读";
			} else if (unVotePersons != null && !unVotePersons.equals("")) {
				unReadStr = unVotePersons + "人未读";
			} else {
				unReadStr = "";
			}
			holderView.mUnReadTxt.setText(unReadStr);
			// 时间
			String timeStr = "";
			String sysDatetime = list.get(position).getSentTime();
			if (sysDatetime != null && !sysDatetime.equals("")) {
				// Assumes the form "yyyy-MM-dd HH:mm:ss" and keeps only the month, day, hour and
				// minute, so the label reads "MM-dd HH:mm".
				String[] arr = sysDatetime.split(" ");
				String[] dateArr = arr[0].split("-");
				String[] timeArr = arr[1].split(":");
				timeStr = dateArr[1] + "-" + dateArr[2] + " " + timeArr[0] + ":" + timeArr[1];
			}
			holderView.mTimeTxt.setText(timeStr);
			// 班级
			String classStr = list.get(position).getRecipients();
			// Rows with no recipients hide the class label.
			if (classStr != null && !classStr.equals("")) {
				holderView.mClassTxt.setVisibility(View.VISIBLE);
			} else {
				classStr = "";
				holderView.mClassTxt.setVisibility(View.GONE);
			}
			holderView.mClassTxt.setText(classStr);

			// 收藏
			if (list.get(position).isCollect()) {
				holderView.mCollectImg.setImageDrawable(getResources().getDrawable(R.drawable.message_collect_pic_p));
			} else {
				holderView.mCollectImg.setImageDrawable(getResources().getDrawable(R.drawable.message_collect_pic));
			}

			// Reply visibility first follows the discuss flag, and then the type overrides it:
			// topics always show the reply part and votes never do.
			if (list.get(position).isWhetherDiscuss()) {
				holderView.mReplyLayout.setVisibility(View.VISIBLE);
			} else {
				holderView.mReplyLayout.setVisibility(View.INVISIBLE);
			}
			if (type.equals("Topic")) {
				holderView.mReplyLayout.setVisibility(View.VISIBLE);
			} else if (type.equals("Vote")) {
				holderView.mReplyLayout.setVisibility(View.INVISIBLE);
			}

			// 收藏事件
			holderView.mCollectLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCollectTask(position);
				}
			});
			final String dynamicId = list.get(position).getId();
			// 回复事件
			holderView.mReplyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageReplyAct.actionMessageReplyAct(MessageAct.this, dynamicId);

				}
			});

			// 分享事件
			holderView.mShareLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The share title prefers the title, then the name, and then a label taken
					// from the type. This is the reverse of the order used for the row display,
					// and an unknown type with neither field keeps the empty or null value.
					String shareTitle = list.get(position).getTitle();
					if (shareTitle == null || shareTitle.equals("")) {
						shareTitle = list.get(position).getName();
						if (shareTitle == null || shareTitle.equals("")) {
							if (type.equals("NoticeCommon")) {
								shareTitle = "通知";
							} else if (type.equals("Homework")) {
								shareTitle = "作业";
							} else if (type.equals("Vote")) {
								shareTitle = "投票";
							} else if (type.equals("NoticeCommendation") || type.equals("NoticeCertificate")
									|| type.equals("NoticeAppoint")) {
								shareTitle = "嘉奖";
							} else if (type.equals("NoticeAchieve")) {
								shareTitle = "成绩";
							} else if (type.equals("Topic")) {
								shareTitle = "话题";
							}
						}
					}
					String shareContent = list.get(position).getText();
					if (shareContent == null || shareContent.equals("")) {
						// Empty or null text is replaced with a placeholder that says there is no
						// content.
						shareContent = "暂无内容";
					}
					MessageShare.doShare(MessageAct.this, shareTitle, shareContent, dynamicId);
				}
			});

			return convertView;
		}
	}

	/**
	 * View holder kept in each row's tag, so that getView can rebind a recycled row without
	 * looking up its child views again.
	 */
	public class ListViewItem {

		public ImageView mPhotoImg, mPictureImg, mCollectImg;// 头像、图片、收藏图标
		public TextView mNameTxt;// 发布人姓名
		public TextView mDutyTxt;// 头衔
		public TextView mTypeTxt;// 消息标签类型
		public TextView mTitleTxt; // 标题
		public TextView mContentTxt; // 内容
		public TextView mTimeTxt; // 时间
		public TextView mUnReadTxt; // 未读人数
		public TextView mClassTxt; // 班级
		public TextView mShareTxt; // 分享文字
		public RelativeLayout mCollectLayout; // 收藏部分
		public RelativeLayout mReplyLayout; // 回复部分
		public RelativeLayout mShareLayout; // 分享部分
	}
}
