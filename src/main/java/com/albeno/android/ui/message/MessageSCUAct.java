/*
 * Shows a paged list of messages in one of three modes (sent, collected or drafts), picked by an
 * int extra on the launching intent. onCreate reads the mode, sets the title and list listeners,
 * and starts GetMessageListTask. That task fetches pages of 20 items and, through the shared
 * mCurrentPage and mHasMorePage, decides whether to replace or append the adapter's list;
 * onRefresh and onLoadMore drive those same fields. ListAdapter renders each row, and the row
 * buttons start CollectTask or DeleteTask, which send one request and then patch the adapter's
 * list in place. Item clicks open a detail or edit screen chosen by mode and item type, and
 * onDestroy cancels all three tasks.
 */
package com.albeno.android.ui.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.ui.common.XListView;
import com.albeno.android.ui.home.homework.HomeWorkDetailAct;
import com.albeno.android.ui.home.notice.NoticeAwardDetailAct;
import com.albeno.android.ui.home.notice.NoticeSchoolDetailAct;
import com.albeno.android.ui.home.notice.NoticeScoreDetailAct;
import com.albeno.android.ui.home.support.SupportDetailAct;
import com.albeno.android.ui.home.support.SupportOverDetailAct;
import com.albeno.android.ui.hottopic.HotTopicAddAct;
import com.albeno.android.ui.hottopic.HotTopicDetailAct;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.Config;
import com.albeno.android.util.ScreenUtil;

import java.util.ArrayList;

/**
 * Acts as its own title bar click listener, XListView refresh and load-more listener, and item
 * click listener, so every user event arrives at a method of this activity.
 */
public class MessageSCUAct extends BasicLoadedAct implements View.OnClickListener,XListView.IXListViewListener, AdapterView.OnItemClickListener{
	
	public static final int TYPE_SEND = 0;
	public static final int TYPE_COLLECT = 1;
	/**
	 * getView and onItemClick compare mType against these values, and onCreate titles any mode
	 * other than TYPE_SEND and TYPE_COLLECT as drafts; the mode is also passed unchanged to
	 * dynamicSCUList.
	 */
	public static final int TYPE_SAVE = 2;
	/**
	 * Intent extra key, written by actionMessageSCUAct and read back in onCreate.
	 */
	private static final String TYPE = "TYPE";
	//前一个页面传递过来的参数
	private int mType;
	
	//数据源
	private ListAdapter mListAdapter;
	/**
	 * Assigned in the ListAdapter constructor, not in onCreate, so it is only usable once the
	 * adapter has been built.
	 */
	private LayoutInflater mInflater;
	
	private XListView mListView;
	/**
	 * Set in onCreate before the adapter exists, because getView loads avatars and pictures
	 * through it.
	 */
	private AsyncImageLoader imageLoader;
	
	/**
	 * 1-based number of the next page to request. GetMessageListTask reads it and advances it
	 * after a full page, and onRefresh resets it to 1.
	 */
	private int mCurrentPage  = 1;
	/**
	 * True only when the last page held exactly 20 items and was not the last page reported by the
	 * server; onLoadMore fetches only while it is set.
	 */
	private boolean mHasMorePage = false;
	/**
	 * Built during field initialization with this activity as its context, and shared by all tasks
	 * to show results and errors.
	 */
	private MyAlertDialog alert = new MyAlertDialog(this);
	
	/**
	 * Its id and session id are sent with every request, so it must be non-null before any task
	 * runs.
	 */
	private User mUser;
	
	/**
	 * Each handle holds only the latest task of its kind, because starting a new task overwrites
	 * it; onDestroy cancels only these.
	 */
	private GetMessageListTask mGetMessageListTask;
	private CollectTask mCollectTask;
	private DeleteTask mDeleteTask;
	
	/**
	 * Static launcher that puts the mode under TYPE so onCreate can read it back.
	 */
	public static void actionMessageSCUAct(Context context, int type){
		Intent intent = new Intent();
		intent.setClass(context, MessageSCUAct.class);
		intent.putExtra(TYPE, type);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate() {
		// Falls back to TYPE_SEND when the extra is missing.
		mType = getIntent().getIntExtra(TYPE, TYPE_SEND);
		imageLoader = AsyncImageLoader.getInstance(MessageSCUAct.this,
				0.1f, "guardian/cache");
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		setContentView(R.layout.message_scu_act);
		mTitleBar = (TitleBar)findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);
		// Only 0 and 1 get their own title; every other value, TYPE_SAVE included, shows the
		// drafts title.
		switch (mType) {
		case TYPE_SEND:
			mTitleBar.setTitle("发送");
			break;
		case TYPE_COLLECT:
			mTitleBar.setTitle("收藏");
			break;	
		default:
			mTitleBar.setTitle("草稿");
			break;
		}
		mListView = (XListView)findViewById(R.id.list_refresh);
		mListView.setXListViewListener(this);
		// Both pull-to-refresh and load-more are on, so the list calls onRefresh and onLoadMore on
		// this activity.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		
		mListAdapter = new ListAdapter(this);
		mListView.setAdapter(mListAdapter);
		
		// mCurrentPage is still 1 here, so the first result replaces the adapter's list instead of
		// appending to it.
		getMessageList();
	}
	
	
	private void getMessageList(){
		// AsyncTask.execute returns the task itself, so the stored handle is the running task that
		// onDestroy, or the next load, cancels.
		cancelAsyncTask(mGetMessageListTask);
		mGetMessageListTask = (GetMessageListTask) new GetMessageListTask().execute();
	}
	
	//判断是否列表中的第一页
	private boolean isFirstPage(){
		return mCurrentPage == 1;
	}
	
	//收藏消息
	private void doCollectTask(int position){
		// The task takes String parameters, so the index is turned into text here and parsed back
		// in doInBackground.
		mCollectTask = (CollectTask) new CollectTask().execute(position+"");
	}
	
	//删除消息
	private void doDeleteTask(int position){
		mDeleteTask = (DeleteTask) new DeleteTask().execute(position+"");
	}
	
	//异步加载消息列表
	private class GetMessageListTask extends AsyncTask<String, Void, DynamicListMsgDTO>{
		
		/**
		 * Keeps the exception message from a failed request so onPostExecute can show it; it stays
		 * empty on success.
		 */
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Switches the inherited progress state to LOADING; onPostExecute switches it back to
			// LOADED on every path.
			mHandler.progress(State.LOADING);
		}
		
		@Override
		protected DynamicListMsgDTO doInBackground(String... params) {
			DynamicListMsgDTO dynamicListMsgDTO = null;
			try {
				// Asks for page mCurrentPage with a page size of 20 for the current mode. On
				// MessagingException the result stays null, which onPostExecute treats as failure.
				dynamicListMsgDTO = getAppContext().getApiManager().dynamicSCUList(mType, mUser.getId(), mUser.getSessionId(), mCurrentPage, 20);
			} catch (MessagingException e) {
				msg = e.getMessage();
			}
			return dynamicListMsgDTO;
		}
		
		@Override
		protected void onPostExecute(DynamicListMsgDTO result) {
			mHandler.progress(State.LOADED);
			// Ends the list's refresh or load-more indicator, whichever branch follows.
			mListView.onLoaded();
			if(result != null){
				ArrayList<DynamicListInfoDTO> infoList = result.getInfo();
				if(infoList.size() > 0){
					// A page counts as full only with exactly 20 items and a page number below the
					// total. For example, page 2 of 3 with 20 items leaves more pages; page 3 of
					// 3, or any page with 15 items, does not.
					mHasMorePage = infoList.size() == 20 && mCurrentPage != result.getPageInfo().getTotalPage();
					// Page 1 replaces the list and later pages append. This works because
					// mCurrentPage was already advanced after the previous full page.
					if(isFirstPage()){
						mListAdapter.setList(infoList);
					}else{
						mListAdapter.addList(infoList);
					}
					if(mHasMorePage){
						// The page number advances only after a full page, so the next onLoadMore
						// asks for the following page.
						mCurrentPage ++;
						mListView.addFooter();
					}else{
						mListView.removeFooter();
					}
				}else{
					// An empty first page clears the whole list (a later one keeps the rows), and
					// hides the load-more footer.
					if(isFirstPage()){
						mListAdapter.setList(null);
					}
					mListView.removeFooter();
					
				}
			}else{
				// A null result means the request threw: a failed first page clears the list, and
				// the exception message is shown.
				if(isFirstPage()){
					mListAdapter.setList(null);
				}
				mListView.removeFooter();
				alert.alert("", msg, false);
			}
		};
	}
	
	//收藏异步加载
	private class CollectTask extends AsyncTask<String, Void, Integer>{
		private String msg = "";
		private int position;
		/**
		 * Read in doInBackground before the request, so onPostExecute knows which state was
		 * toggled and which message to show.
		 */
		private boolean isCollect;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Parses back the index that doCollectTask passed as text.
				position = Integer.valueOf(params[0]);
				String dynamicId = mListAdapter.getList().get(position).getId();
				isCollect = mListAdapter.getList().get(position).isCollect();
				String studentId = mListAdapter.getList().get(position).getStudentId();
				// Sends the opposite of the item's current flag, so each call toggles the
				// collected state on the server.
				getAppContext().getApiManager().dynamicPart(mUser.getId(), mUser.getSessionId(), dynamicId,studentId , !isCollect);
			} catch (MessagingException e) {
				msg = e.getMessage();
				// -1 marks failure and 1 success; onPostExecute checks only for 1.
				return -1;
			}
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			if(result == 1){
				// The message follows the state before the toggle: an item that was collected
				// reports removal, and any other item reports a successful collect.
				if(isCollect){
					alert.alert("", "取消收藏成功", false);
				}else{
					alert.alert("", "收藏成功", false);
				}
				DynamicListInfoDTO info = (DynamicListInfoDTO) mListAdapter.getItem(position);
				// Flips the flag on the same DTO the adapter holds, so later binds show the new
				// state.
				info.setCollect(!isCollect);
				// Rebinds only the on-screen row. The list's header row comes first, so for
				// position 12 with the first visible position at 10, child 3 is passed back into
				// getView, which redraws the collect icon in that existing view without notifying
				// the whole list.
				View view = mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition()); 
				mListAdapter.getView(position, view, mListView); 
			}else{
				alert.alert("", msg, false);
			}
		}
	}
	
	
	//删除草稿
	private class DeleteTask extends AsyncTask<String, Void, Integer>{
		private String msg = "";
		private int position;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}
		@Override
		protected Integer doInBackground(String... params) {
			try {
				position = Integer.valueOf(params[0]);
				String dynamicId = mListAdapter.getList().get(position).getId();
				// Asks the server to close the draft by the item's id; success is the only case in
				// which it is removed locally.
				getAppContext().getApiManager().dynamicClose(mUser.getId(), mUser.getSessionId(), dynamicId);
			} catch (MessagingException e) {
				msg = e.getMessage();
				return -1;
			}
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			if(result == 1){
				alert.alert("", "删除成功", false);
				// Removes the item from the adapter's live list, then notifies so the rows below
				// shift up one place.
				mListAdapter.getList().remove(position);
				mListAdapter.notifyDataSetChanged();
			}else{
				alert.alert("", msg, false);
			}
		}
	}
	
	
	/**
	 * Crops the centre square of the bitmap and masks it with a circle, so avatars render round
	 * whatever their aspect ratio.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {  
        Bitmap output = null;  
        Bitmap bm = null;  
        try {  
            int x = 0, y = 0;  
            // Takes a square whose side is the shorter edge. For a 100x160 bitmap this is a
            // 100x100 region starting at y = (160-100)/2 = 30.
            if (bitmap.getWidth() <= bitmap.getHeight()) {  
                int w = bitmap.getWidth();  
                bm = Bitmap.createBitmap(bitmap, x, y + (bitmap.getHeight() - w) / 2, w, w);  
            } else {  
                int h = bitmap.getHeight();  
                bm = Bitmap.createBitmap(bitmap, x + (bitmap.getWidth() - h) / 2, y, h, h);  
            }  
  
            output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);  
            Canvas canvas = new Canvas(output);  
  
            final int color = 0xff000000;  
            final Paint paint = new Paint();  
  
            final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());  
            final RectF rectF = new RectF(new Rect(0, 0, bm.getWidth(), bm.getHeight()));  
            // The corner radius is half the side (50 for a 100-wide square), which turns the
            // rounded rectangle into a full circle.
            final float roundPx = bm.getWidth() <= bm.getHeight() ? bm.getWidth() / 2.0f : bm.getHeight() / 2.0f;  
  
            paint.setAntiAlias(true);  
            // Clears the output to transparent, so pixels outside the circle stay see-through.
            canvas.drawARGB(0, 0, 0, 0);  
            paint.setColor(color);  
  
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
            // With SRC_IN the bitmap is drawn only where the opaque circle was painted, which cuts
            // it to the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
            final Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());  
            canvas.drawBitmap(bm, src, rect, paint);  
        } catch (Exception e) {  
            // On any failure it returns the square crop if one was made, or else the input
            // unchanged.
            output = bm != null ? bm : bitmap;  
        }  
  
        return output;  
    }
	
	

	@Override
	public void onClick(View view) {
		// Only the id title_img_left closes the screen; clicks with any other id are ignored.
		switch (view.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		// Resets to page 1 so the refreshed result replaces the list instead of appending to it.
		mCurrentPage = 1;
		getMessageList();
	}

	@Override
	public void onLoadMore() {
		// When no more pages are known, only the footer is removed and no request is sent.
		if(mHasMorePage){
			getMessageList();
		}else{
			mListView.removeFooter();
		}
	}
	
	/**
	 * View holder cached in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class ListViewItem{
		public ImageView mDeleteImg;
		public ImageView mPhotoImg;
		public TextView mNameTxt;
		public TextView mDutyTxt;
		public TextView mTypeTxt;
		public TextView mTitleTxt;
		public TextView mContentTxt;
		public ImageView mPictureImg;
		public TextView mTimeTxt;
		public TextView mClassTxt;
		public TextView mUnReadTxt;
		public TextView mDelayTxt;
		public RelativeLayout mOptionLayout;
		public RelativeLayout mCollectLayout;
		public ImageView mCollectImg;
		public RelativeLayout mReplyLayout;
		public RelativeLayout mShareLayout;
		public TextView mShareTxt;
	}
	
	public class ListAdapter extends BaseAdapter{
		private Context mContext;
		/**
		 * Can become null through setList(null); getCount guards against that and returns 0.
		 */
		private ArrayList<DynamicListInfoDTO> msgList = new ArrayList<DynamicListInfoDTO>();
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return msgList != null?msgList.size():0;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}
		public void setList(ArrayList<DynamicListInfoDTO> list){
			msgList = list;
			// Invalidation rather than a change notice, since the whole backing list has been
			// swapped.
			notifyDataSetInvalidated();
		}
		public void addList(ArrayList<DynamicListInfoDTO> list){
			// When the list was cleared to null, appending falls back to installing the given
			// list.
			if(msgList != null){
				msgList.addAll(list);
				notifyDataSetChanged();
			}else{
				setList(list);
			}
		}
		/**
		 * Returns the live list: CollectTask, DeleteTask and onItemClick read it, and DeleteTask
		 * removes items from it.
		 */
		public ArrayList<DynamicListInfoDTO> getList(){
			return msgList;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListViewItem holderView = null;
			// A new row is inflated and its holder filled only when there is no recycled view;
			// recycled rows reuse the tagged holder.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				holderView = new ListViewItem();
				holderView.mDeleteImg = (ImageView) convertView.findViewById(R.id.deleteImg);
				holderView.mPhotoImg = (ImageView) convertView.findViewById(R.id.photoImg);
				holderView.mNameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
				holderView.mDutyTxt = (TextView) convertView.findViewById(R.id.dutyTxt);
				holderView.mTypeTxt = (TextView) convertView.findViewById(R.id.typeTxt);
				holderView.mTitleTxt = (TextView) convertView.findViewById(R.id.titleTxt);
				holderView.mContentTxt = (TextView) convertView.findViewById(R.id.contentTxt);
				holderView.mPictureImg = (ImageView) convertView.findViewById(R.id.pictureImg);
				ScreenUtil.scaleProcess(holderView.mPictureImg, 0);
				holderView.mTimeTxt = (TextView) convertView.findViewById(R.id.timeTxt);
				holderView.mClassTxt = (TextView) convertView.findViewById(R.id.classTxt);
				holderView.mUnReadTxt = (TextView) convertView.findViewById(R.id.unreadTxt);
				holderView.mDelayTxt = (TextView) convertView.findViewById(R.id.delayTxt);
				//底部
				holderView.mOptionLayout = (RelativeLayout) convertView.findViewById(R.id.optionLayout);
				holderView.mCollectLayout = (RelativeLayout) convertView.findViewById(R.id.collectLayout);
				holderView.mCollectImg = (ImageView) convertView.findViewById(R.id.collectImg);
				holderView.mReplyLayout = (RelativeLayout) convertView.findViewById(R.id.replyLayout);
				holderView.mShareLayout = (RelativeLayout) convertView.findViewById(R.id.shareLayout);
				
				convertView.setTag(holderView);
			}else{
				holderView = (ListViewItem) convertView.getTag();
			}
			//是否显示删除按钮
			if(mType == TYPE_SAVE){
				holderView.mDeleteImg.setVisibility(View.VISIBLE);
			}else{
				holderView.mDeleteImg.setVisibility(View.INVISIBLE);
			}
			
			
			//指定项元素的类型
			String type = msgList.get(position).getType();
			//显示名字
			holderView.mNameTxt.setText(msgList.get(position).getPersonName());
			//显示职位
			if(type.equals("Topic")){
				holderView.mDutyTxt.setText("");
				holderView.mDutyTxt.setVisibility(View.GONE);
			}else{
				holderView.mDutyTxt.setText(msgList.get(position).getClazzName() + "老师");
				holderView.mDutyTxt.setVisibility(View.VISIBLE);
			}
			
			//标题
			String title = msgList.get(position).getName();
			// Prefers the item's name and falls back to its title when the name is null or empty.
			if(title == null || title.equals("")){
				title = msgList.get(position).getTitle();
			}
			holderView.mTitleTxt.setText(title);
			
			//显示内容
			String content = msgList.get(position).getText();
			// Empty text collapses the content view. The value must not be null, because equals is
			// called on it.
			if(!content.equals("")){
				holderView.mContentTxt.setText(content);
				holderView.mContentTxt.setVisibility(View.VISIBLE);
			}else{
				holderView.mContentTxt.setText("");
				holderView.mContentTxt.setVisibility(View.GONE);
			}
			
			//首先显示图标（通知，作业。。。）
			if(type.equals("NoticeCommon")){
				holderView.mTypeTxt.setText("通知");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_notice));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_notice_color));
			}else if(type.equals("Homework")){
				holderView.mTypeTxt.setText("作业");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_homework));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_homework_color));
			}else if(type.equals("Vote")){
				holderView.mTypeTxt.setText("投票");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_vote));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_vote_color));
			}else if(type.equals("NoticeCommendation")){
				holderView.mTypeTxt.setText("嘉奖");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_award));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_award_color));
			}else if(type.equals("NoticeCertificate")){
				holderView.mTypeTxt.setText("嘉奖");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_award));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_award_color));
			}else if(type.equals("NoticeAppoint")){
				holderView.mTypeTxt.setText("嘉奖");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_award));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_award_color));
			}else if(type.equals("NoticeAchieve")){
				holderView.mTypeTxt.setText("成绩");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_score));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_score_color));
			}else if(type.equals("Topic")){
				holderView.mTypeTxt.setText("话题");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_topic));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_topic_color));
			}else{
				holderView.mTypeTxt.setText("其他");
				holderView.mTypeTxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_type_border_notice));
				holderView.mTypeTxt.setTextColor(getResources().getColor(R.color.message_notice_color));
			}
			
			//设置头像
			String imgUrl = msgList.get(position).getImgPath();
			final ImageView headImg = holderView.mPhotoImg;
			// The loader either returns a cached bitmap at once or calls imageLoaded later; both
			// paths apply the same circular crop.
			if(imgUrl != null && !imgUrl.equals("")){
				String headURL = Config.Uri.BASE_URIS[Config.VERSION] + "/dynamic/img/getImg/HeadImg.do?sizeType=b&guidName="+imgUrl;
				headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_default_photo));
				headImg.setTag(headURL);
				Bitmap bitmap = imageLoader.loadBitmap(headURL, new AsyncImageLoader.ImageCallbackForBitmap() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						// A reused row may show another message by now.
						if (imageUrl.equals(headImg.getTag())) {
							headImg.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(imageBitmap)));
						}
					}
				}, 150,"head"+imgUrl+".assx", true);

				if (bitmap != null){
					headImg.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
				}
			} else {
				// Rows with no image path show the default photo, which also clears any avatar
				// left over from a recycled row.
				headImg.setTag(null);
				headImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_default_photo));
			}

			//显示图片
			JSONArray images = new JSONArray();
			// Award types carry a single image URL, which is wrapped in a one-element array so the
			// code below handles every type the same way.
			if(type.equals("NoticeCommendation") || type.equals("NoticeCertificate") || type.equals("NoticeAppoint")){
				images.add(msgList.get(position).getImgURL());
			}else{
				images = msgList.get(position).getImages();
			}
			//显示图片前的准备
			if(images != null){
				ArrayList<String> picList = new ArrayList<String>();
				// Topic and award arrays hold plain strings, while the other types hold objects
				// whose path field gives the image; only the first image is used.
				if(type.equals("Topic")){
					if(images.size() > 0){
						picList.add(images.getString(0));
					}
				}else if(type.equals("NoticeCommendation") || type.equals("NoticeCertificate") || type.equals("NoticeAppoint")){
					if(images.size() > 0){
						picList.add(images.getString(0));
					}
				}else{
					if(images.size() > 0){
						JSONObject jobj = (JSONObject)images.get(0);
						String path = (String)jobj.get("path");
						picList.add(path);
					}
				}
				if(picList.size() > 0){
					//type不同时处理方式不同
					String picURL;
					if(type.equals("Homework")){
						picURL = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/getSizedImg/HomeworkImg.do?guid="+picList.get(0)+"&width="+(screenWidth/3)+"&fillWhite=false";
					}else if(type.equals("NoticeCommon")){
						picURL = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/getSizedImg/NoticeImg.do?guid="+picList.get(0)+"&width="+(screenWidth/3)+"&fillWhite=false";
					}else if(type.equals("Vote")){
						picURL = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/getSizedImg/VoteImg.do?guid="+picList.get(0)+"&width="+(screenWidth/3)+"&fillWhite=false";
					}else if(type.equals("Topic")){
						picURL = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/getSizedImg/TopicImg.do?guid="+picList.get(0)+"&width="+(screenWidth/3)+"&fillWhite=false";
					}else{
						picURL = Config.Uri.BASE_URIS[Config.VERSION]+picList.get(0)+msgList.get(position).getId() + "&width=" + (screenWidth/3);
					}
					
					final ImageView pictureImg = holderView.mPictureImg;
					if(picURL != null && !picURL.equals("")){
						holderView.mPictureImg.setVisibility(View.VISIBLE);
						pictureImg.setImageBitmap(null);
						pictureImg.setTag(picURL);
						// Loaded like the avatar, through an immediate return or a later callback,
						// and cached under the image id.
						Bitmap pictureBitmap = imageLoader.loadBitmap(picURL, new AsyncImageLoader.ImageCallbackForBitmap() {
							@Override
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								if (imageUrl.equals(pictureImg.getTag())) {
									pictureImg.setImageBitmap(imageBitmap);
								}
							}
						}, screenWidth, picList.get(0)+".assx", true);
						
						if (pictureBitmap != null){
							pictureImg.setImageBitmap(pictureBitmap);
						}
					}else{
						holderView.mPictureImg.setVisibility(View.GONE);
					}
				}else{
					// Rows with no image hide the picture view, so a recycled row does not show
					// the previous row's picture.
					holderView.mPictureImg.setVisibility(View.GONE);
				}
			}else{
				holderView.mPictureImg.setVisibility(View.GONE);
			}
			
			////=======未读数=========
			if(mType != TYPE_SAVE){
				String unreadNum = msgList.get(position).getDontReceiptNum();
				String unVotePersonsStr = msgList.get(position).getUnvotePersons();
				String unreadNumStr = "";
				if(unreadNum != null && !unreadNum.equals("")){
					unreadNumStr = unreadNum + "人未读";
				}else if(unVotePersonsStr != null && !unVotePersonsStr.equals("")){
					unreadNumStr = unVotePersonsStr + "人未读";
				}
				holderView.mUnReadTxt.setText(unreadNumStr);
			}else{
				holderView.mUnReadTxt.setText("");
			}
			
			//时间
			String sendTimeStr = "";
			String sentTime = msgList.get(position).getSentTime();
			if(sentTime != null && !sentTime.equals("")){
				// Expects a date part, a space and a time part. Only month-day and hour:minute are
				// kept, and a non-empty value with no space or too few fields throws here.
				String[] sendTimeStrArr = sentTime.split(" ");
				String[] sendTimeStrArr1 = sendTimeStrArr[0].split("-");
				String[] sendTimeStrArr2 = sendTimeStrArr[1].split(":");
				sendTimeStr = sendTimeStrArr1[1] + "-" + sendTimeStrArr1[2] + " " + sendTimeStrArr2[0] + ":" +  sendTimeStrArr2[1];
			}
			holderView.mTimeTxt.setText(sendTimeStr);
			
			//班级
			String recipientsStr = msgList.get(position).getRecipients();
			// A blank recipient list hides the class view and clears its text.
			if(recipientsStr != null && !recipientsStr.equals("")){
				holderView.mClassTxt.setVisibility(View.VISIBLE);
			}else{
				recipientsStr = "";
				holderView.mClassTxt.setVisibility(View.GONE);
			}
			holderView.mClassTxt.setText(recipientsStr);
			
			//处理collect按钮
			if(msgList.get(position).isCollect()){
				holderView.mCollectImg.setImageDrawable(getResources().getDrawable(R.drawable.message_collect_pic_p));
			}else{
				holderView.mCollectImg.setImageDrawable(getResources().getDrawable(R.drawable.message_collect_pic));
			}
			
			//是否显示回复按钮
			boolean whetherDiscuss = msgList.get(position).isWhetherDiscuss();
			// whetherDiscuss sets reply visibility first, and the type checks below override it:
			// Topic rows always show the reply button and Vote rows never do.
			if(whetherDiscuss){
				holderView.mReplyLayout.setVisibility(View.VISIBLE);
			}else{
				holderView.mReplyLayout.setVisibility(View.INVISIBLE);
			}
			
			if(type.equals("Topic")){
				holderView.mReplyLayout.setVisibility(View.VISIBLE);
			}else if(type.equals("Vote")){
				holderView.mReplyLayout.setVisibility(View.INVISIBLE);
			}
			
			//草稿箱隐藏底部选项
			if(mType == TYPE_SAVE){
				holderView.mOptionLayout.setVisibility(View.GONE);
			}else{
				holderView.mOptionLayout.setVisibility(View.VISIBLE);
			}
			
			//是否显示定时发送标签
			String statusStr = msgList.get(position).getStatus();
			// Only TimingSent shows the delay tag. The status must not be null, because equals is
			// called on it.
			if(statusStr.equals("TimingSent")){
				holderView.mDelayTxt.setVisibility(View.VISIBLE);
			}else{
				holderView.mDelayTxt.setVisibility(View.GONE);
			}
			
			
			//添加监听事件
			//收藏按钮监听事件
			holderView.mCollectLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCollectTask(position);
				}
			});
			//删除按钮监听事件
			holderView.mDeleteImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doDeleteTask(position);
				}
			});
			// Captured once per bind for the reply and share listeners.
			final String dynamicId = msgList.get(position).getId();
			//回复按钮监听事件
			holderView.mReplyLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MessageReplyAct.actionMessageReplyAct(MessageSCUAct.this, dynamicId);
				}
			});
			
			
			holderView.mShareLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//处理分享的信息
					String title = msgList.get(position).getTitle();
					if(title == null || title.equals("")){
						title = msgList.get(position).getName();
						if(title == null || title.equals("")){
							if(type.equals("NoticeCommon")){
								title = "通知";
							}else if(type.equals("Homework")){
								title = "作业";
							}else if(type.equals("Vote")){
								title = "投票";
							}else if(type.equals("NoticeCommendation") || type.equals("NoticeCertificate") || type.equals("NoticeAppoint")){
								title = "嘉奖";
							}else if(type.equals("NoticeAchieve")){
								title = "成绩";
							}else if(type.equals("Topic")){
								title = "话题";
							}
						}
					}
					String content = msgList.get(position).getText();
					// Empty content is replaced with a placeholder text before sharing.
					if(content == null || content.equals("")){
						content = "暂无内容";
					}
					MessageShare.doShare(MessageSCUAct.this, title, content, dynamicId);
				}
			});
			
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position is reduced by one before indexing, so list position 1 maps to element
		// 0 of the adapter's list.
		ArrayList<DynamicListInfoDTO> msgList = mListAdapter.getList();
		String type = msgList.get(position-1).getType();
		String typeId = msgList.get(position-1).getId();
		boolean isCollect = msgList.get(position-1).isCollect();
		String studentId = msgList.get(position-1).getStudentId();
		// In sent mode each type opens its own detail screen. In collected mode only Topic opens,
		// and in draft mode only a Topic opens, in the add screen.
		if(mType == MessageSCUAct.TYPE_SEND){
			if(type.equals("NoticeCommon")){
				NoticeSchoolDetailAct.actionNoticeSchoolDetailAct(this,typeId , studentId,isCollect);
			}else if(type.equals("NoticeAchieve")){
				NoticeScoreDetailAct.actionNoticeScoreDetailAct(this,typeId, studentId,isCollect);
			}else if(type.equals("NoticeCommendation")){
				NoticeAwardDetailAct.actionNoticeNoticeAwardDetailAct(this,typeId, studentId,isCollect);
			}else if(type.equals("NoticeCertificate")){
				NoticeAwardDetailAct.actionNoticeNoticeAwardDetailAct(this,typeId,studentId,isCollect);
			}else if(type.equals("NoticeAppoint")){
				NoticeAwardDetailAct.actionNoticeNoticeAwardDetailAct(this,typeId, studentId,isCollect);
			}else if(type.equals("Homework")){
				HomeWorkDetailAct.actionHomeWorkDetailAct(this, typeId, studentId,isCollect);
			}else if(type.equals("Vote")){
				boolean isVoted = msgList.get(position-1).isVoted();
				String statusStr = msgList.get(position-1).getStatus();
				// A vote that is Overdue, or Sent and already voted, opens the results screen with
				// its status; any other vote opens the voting screen.
				if(statusStr.equals("Overdue") || (statusStr.equals("Sent") && isVoted)){
					SupportOverDetailAct.actionSupportOverDetailAct(this, typeId,studentId,statusStr);
				}else{
					SupportDetailAct.actionSupportDetailAct(this, typeId,studentId,isCollect);
				}
			}else if(type.equals("Topic")){
				HotTopicDetailAct.actionHotTopicDetailAct(this, typeId,isCollect);
			}
		}else if(mType == MessageSCUAct.TYPE_COLLECT){
			if(type.equals("Topic")){
				HotTopicDetailAct.actionHotTopicDetailAct(this, typeId,isCollect);
			}
		}else {
			if(type.equals("Topic")){
				// A draft topic is reopened in the add screen with its id, to be edited.
				HotTopicAddAct.actionHotTopicAddAct(this, true, typeId);
			}
		}
		
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each stored handle goes to the inherited cancelAsyncTask; a task kind that was never
		// started still has a null handle here.
		cancelAsyncTask(mGetMessageListTask);
		cancelAsyncTask(mCollectTask);
		cancelAsyncTask(mDeleteTask);
	}


}
