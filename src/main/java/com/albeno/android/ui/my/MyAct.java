/*
 * Shows the signed-in user's profile screen: the user's name, a round avatar, counts of their own
 * and collected topics, and a pull-to-refresh list of topics for the selected tab. onResume
 * re-reads the user from LoginPreference, loads the avatar and starts GetTopicMyIndexTask for the
 * counts, plus GetTopicListTask when the list is still on page one. Tab clicks, pull-to-refresh
 * and load-more all go through getTopicListTask with mType. mCurrentPage and mHasMorePage are
 * shared between these UI callbacks and GetTopicListTask, which reads the page in the background
 * and advances it only after a full page arrives. ListAdapter draws each topic with up to four
 * thumbnails fetched through the shared AsyncImageLoader.
 */
package com.albeno.android.ui.my;

import android.content.Context;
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.dto.TopicListInfoDTO;
import com.albeno.android.dto.TopicListMsgDTO;
import com.albeno.android.dto.TopicMyIndexInfoDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.XListView;
import com.albeno.android.ui.setting.SettingAct;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.Config;
import com.albeno.android.util.ScreenUtil;

import java.util.ArrayList;

public class MyAct extends BasicLoadedAct implements View.OnClickListener,XListView.IXListViewListener,
				AdapterView.OnItemClickListener{
	
	/**
	 * Type codes passed to GetTopicListTask: TYPE_MY selects topicList, and any other value
	 * selects topicColList.
	 */
	private static String TYPE_MY = "0";
	private static String TYPE_COLLECT = "1";
	private TextView mTeacherNameTxt;
	private ImageView mTeacherPhotoImg;
	private ImageView mSettingImg;
	private LinearLayout mItemLayout01;
	private TextView mItemCountTxt01;
	private TextView mItemNameTxt01;
	private ImageView mItemLineImg01;
	private LinearLayout mItemLayout02;
	private TextView mItemCountTxt02;
	private TextView mItemNameTxt02;
	private ImageView mItemLineImg02;
	private LinearLayout mItemLayout03;
	private TextView mItemCountTxt03;
	private TextView mItemNameTxt03;
	private ImageView mItemLineImg03;
	private LinearLayout mInfoLayout;
	private AsyncImageLoader imageLoader;
	private LayoutInflater mInflater;
	private XListView mListView;
    private ListAdapter mListAdapter;
	private User mUser;
	private GetTopicMyIndexTask mGetTopicMyIndexTask;
	private GetTopicListTask mGetTopicListTask;
	/**
	 * Type of the list currently shown; onRefresh and onLoadMore reuse it so paging stays on the
	 * selected tab.
	 */
	private String mType = TYPE_MY;
	/**
	 * Index of the highlighted tab, 0 to 2; onClick compares against it so tapping the already
	 * selected tab does not reload anything.
	 */
	private int mItemIndex = 0;
	/**
	 * One-based page number of the next list request; isFirstPage uses it to decide whether
	 * results replace the list and whether the full-screen loading state is shown.
	 */
	private int mCurrentPage = 1;
	/**
	 * Written only in GetTopicListTask.onPostExecute and read by onLoadMore.
	 */
	private boolean mHasMorePage = false;
	/**
	 * Built during field initialization with this activity as its context; both tasks report
	 * failures through it.
	 */
	private MyAlertDialog alert = new MyAlertDialog(this);
	
	
	@Override
	protected void onCreate() {
		
		imageLoader = AsyncImageLoader.getInstance(this,0.1f,"guardian/cache");
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		setContentView(R.layout.my_act);
		mTeacherNameTxt = (TextView)findViewById(R.id.teacherNameTxt);
		mTeacherPhotoImg = (ImageView)findViewById(R.id.teacherPhotoImg);
		mItemLayout01 = (LinearLayout)findViewById(R.id.itemLayout01);
		mItemLayout01.setOnClickListener(this);
		mItemCountTxt01 = (TextView)findViewById(R.id.itemCountTxt01);
		mItemNameTxt01 = (TextView)findViewById(R.id.itemNameTxt01);
		mItemLineImg01 = (ImageView)findViewById(R.id.itemLine01);
		mItemLayout02 = (LinearLayout)findViewById(R.id.itemLayout02);
		mItemLayout02.setOnClickListener(this);
		mItemCountTxt02 = (TextView)findViewById(R.id.itemCountTxt02);
		mItemNameTxt02 = (TextView)findViewById(R.id.itemNameTxt02);
		mItemLineImg02 = (ImageView)findViewById(R.id.itemLine02);
		mItemLayout03 = (LinearLayout)findViewById(R.id.itemLayout03);
		mItemLayout03.setOnClickListener(this);
		mItemCountTxt03 = (TextView)findViewById(R.id.itemCountTxt03);
		mItemNameTxt03 = (TextView)findViewById(R.id.itemNameTxt03);
		mItemLineImg03 = (ImageView)findViewById(R.id.itemLine03);
		// changeItem touches all nine tab views, so it must run after they are all looked up;
		// index 0 matches the initial mItemIndex and mType.
		changeItem(0);
		mInfoLayout = (LinearLayout)findViewById(R.id.infoLayout);
		mInfoLayout.setOnClickListener(this);
		
		mSettingImg = (ImageView)findViewById(R.id.settingImg);
		mSettingImg.setOnClickListener(this);
		
		mListView = (XListView)findViewById(R.id.list_refresh);
		
		mListView.setXListViewListener(this);
		
        mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		
		// The ListAdapter constructor also sets the activity's mInflater, which getView needs.
		mListAdapter = new ListAdapter(this);
		mListView.setAdapter(mListAdapter);
	}
	
	private void loadHeadPic() {
		
		// Reads mUser as refreshed in onResume, which runs just before this method is posted.
		String imgPath = mUser.getImgPath();
		
		if(imgPath != null && !imgPath.equals("")) {
			
			// The user's image path is sent as guidName, appended to the base URI chosen by
			// Config.VERSION.
			String url = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/getImg/HeadImg.do?sizeType=b&guidName="+imgPath;
			
			// A non-null return is applied right below; the callback covers a bitmap that arrives
			// later. Both paths round the image the same way, and the cache key is built from the
			// image path.
			final Bitmap head = imageLoader.loadBitmap(url,new AsyncImageLoader.ImageCallbackForBitmap() {
				
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					mTeacherPhotoImg.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));	
				}
			},150,"head"+imgPath+".assx",true);
			if(head != null){
				mTeacherPhotoImg.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(head)));	
			}
		} else { 
			// With no image path the default photo drawable is shown instead.
			mTeacherPhotoImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_default_photo));
		} 
		
	}
	
	/**
	 * Highlights exactly one of the three tabs and hides the other two underline images; any index
	 * other than 0 or 1 selects the third tab.
	 */
	private void changeItem(int itemIndex) {
		
		if(itemIndex == 0) {
			mItemCountTxt01.setSelected(true);
			mItemNameTxt01.setSelected(true);
			mItemLineImg01.setVisibility(View.VISIBLE);
			mItemCountTxt02.setSelected(false);
			mItemNameTxt02.setSelected(false);
			mItemLineImg02.setVisibility(View.INVISIBLE);
			mItemCountTxt03.setSelected(false);
			mItemNameTxt03.setSelected(false);
			mItemLineImg03.setVisibility(View.INVISIBLE);
		
		} else if(itemIndex == 1) {
			mItemCountTxt01.setSelected(false);
			mItemNameTxt01.setSelected(false);
			mItemLineImg01.setVisibility(View.INVISIBLE);
			mItemCountTxt02.setSelected(true);
			mItemNameTxt02.setSelected(true);
			mItemLineImg02.setVisibility(View.VISIBLE);
			mItemCountTxt03.setSelected(false);
			mItemNameTxt03.setSelected(false);
			mItemLineImg03.setVisibility(View.INVISIBLE);
			
		} else {
			mItemCountTxt01.setSelected(false);
			mItemNameTxt01.setSelected(false);
			mItemLineImg01.setVisibility(View.INVISIBLE);
			mItemCountTxt02.setSelected(false);
			mItemNameTxt02.setSelected(false);
			mItemLineImg02.setVisibility(View.INVISIBLE);
			mItemCountTxt03.setSelected(true);
			mItemNameTxt03.setSelected(true);
			mItemLineImg03.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		ScreenUtil.setScale(this);
		// The user is re-read on every resume, so changes to the stored user show up each time
		// this screen returns to the front.
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		String name = mUser.getName();
		if(name != null && !name.equals("")) {
			mTeacherNameTxt.setText(name);
		} else {
			// Placeholder prompt used when the name is null or empty.
			mTeacherNameTxt.setText("请完善个人资料");
		}
		// Posting on mHandler runs loadHeadPic after onResume has returned, 10 ms later.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				loadHeadPic();
			}
		}, 10);
		
		// Only page one is reloaded here, so coming back after paging keeps the loaded pages; the
		// counts are always reloaded.
		if(isFirstPage()) {
			getTopicListTask(mType);
		}
		getTopicMyIndexTask();
	}

	/**
	 * Each call cancels a task still running, so its page cannot land on another tab or page, and
	 * keeps the new one for cancelAsyncTask in onDestroy.
	 */
	private void getTopicListTask(String type) {
		
		cancelAsyncTask(mGetTopicListTask);
		mGetTopicListTask = (GetTopicListTask)new GetTopicListTask().execute(type);
		
	}
	
	private boolean isFirstPage() {
		
		return mCurrentPage == 1;
		
	}
	
	private void getTopicMyIndexTask() {
		
		mGetTopicMyIndexTask = (GetTopicMyIndexTask)new GetTopicMyIndexTask().execute();
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.itemLayout01:
			
			if(mItemIndex != 0) {
				mItemIndex = 0;
				changeItem(0);
				// mCurrentPage must be reset before the task starts, because onPreExecute,
				// doInBackground and onPostExecute all read it to pick the page and decide between
				// replacing and appending.
				mCurrentPage = 1;
				mType = TYPE_MY;
				getTopicListTask(TYPE_MY);
			}
			
			break;
			
		case R.id.itemLayout02:
			
			if(mItemIndex != 1) {
				mItemIndex = 1;
				changeItem(1);
				mCurrentPage = 1;
				mType = TYPE_COLLECT;
				getTopicListTask(TYPE_COLLECT);
			}
			    
			break;
			
		case R.id.itemLayout03:
			
			// The third tab only changes the highlight; mType, the page and the list are left as
			// they were.
			if(mItemIndex != 2) {
				mItemIndex = 2;
				changeItem(2);
			}
			
			break;
			
		case R.id.infoLayout:
			
			InfoAct.actionInfoAct(this);
			
			break;
			
		case R.id.settingImg:
			
			SettingAct.actionSettingAct(this);

			break;

		default:
			break;
		}
		
	}

	@Override
	public void onRefresh() {
		
		// Restarting at page one makes onPostExecute replace the adapter's list instead of
		// appending to it.
		mCurrentPage = 1;
		getTopicListTask(mType);
		
	}

	@Override
	public void onLoadMore() {
		
		// When the last response said no more pages exist, no request is made and the footer is
		// removed.
		if(mHasMorePage) {
			getTopicListTask(mType);
		} else {
			mListView.removeFooter();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

        Adapter adapter = parent.getAdapter();
		
		// The item at the clicked position is cast to TopicListInfoDTO; items come from the
		// adapter's msgList.
		TopicListInfoDTO dto = (TopicListInfoDTO) adapter.getItem(position);
		if(dto != null){
		    dto.getId();
		}
	
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		cancelAsyncTask(mGetTopicListTask);
		cancelAsyncTask(mGetTopicMyIndexTask);
		
	}
	
	/**
	 * Holds the topics shown in the list. msgList can become null after setList(null), and
	 * getCount and addList both check for that.
	 */
	public class ListAdapter extends BaseAdapter {
		private ArrayList<TopicListInfoDTO> msgList = new ArrayList<TopicListInfoDTO>();
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {

			if (msgList != null)
				return msgList.size();
			else
				return 0;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {

			return msgList.get(position);

		}

		/**
		 * Keeps the given list reference as is and tells the list view the old data is invalid.
		 */
		public void setList(ArrayList<TopicListInfoDTO> list) {
			msgList = list;
			this.notifyDataSetInvalidated();
		}

		/**
		 * Appends a further page; if the list was cleared to null, the page becomes the whole list
		 * through setList.
		 */
		public void addList(ArrayList<TopicListInfoDTO> list) {
			if (msgList != null) {

				msgList.addAll(list);
				this.notifyDataSetChanged();

			} else {
				setList(list);
			}
		}

		/**
		 * Uses a view holder stored as the row's tag. Because rows are recycled, every bind resets
		 * the image views to hidden and empty before showing this topic's images; each image view
		 * is tagged with its URL so that a late picture for an earlier topic is not drawn.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ListViewItem holderView;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.hot_topic_item, null);
				holderView = new ListViewItem();
				holderView.mTitleTxt = (TextView)convertView.findViewById(R.id.titleTxt);
				holderView.mPeopleTxt = (TextView)convertView.findViewById(R.id.peopleTxt);
				holderView.mContentTxt = (TextView)convertView.findViewById(R.id.contentTxt);

				holderView.mImgLayout = (LinearLayout)convertView.findViewById(R.id.imgLayout);
				ScreenUtil.scaleProcess(holderView.mImgLayout, 0);
				holderView.mImg01 = (ImageView)convertView.findViewById(R.id.img01);
				ScreenUtil.scaleProcess(holderView.mImg01, 0);
				holderView.mImg02 = (ImageView)convertView.findViewById(R.id.img02);
				ScreenUtil.scaleProcess(holderView.mImg02, 0);
				holderView.mImg03 = (ImageView)convertView.findViewById(R.id.img03);
				ScreenUtil.scaleProcess(holderView.mImg03, 0);
				holderView.mImg04 = (ImageView)convertView.findViewById(R.id.img04);
				ScreenUtil.scaleProcess(holderView.mImg04, 0);

				convertView.setTag(holderView);
			} else {
				holderView = (ListViewItem) convertView.getTag();
			}

			// The participant count is followed by a suffix shown after the number.
			holderView.mPeopleTxt.setText(msgList.get(position).getPartCount()+"人参与");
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

			final ArrayList<String> images = msgList.get(position)
					.getImages();
			// The loop below assumes getImages never returns null.
			int imgSize = images.size();
			if(imgSize == 0) {
				holderView.mImgLayout.setVisibility(View.GONE);
			} else {
				holderView.mImgLayout.setVisibility(View.VISIBLE);
			}
			
			// Only indices 0 to 3 match a branch, so at most four thumbnails are shown and any
			// further images are ignored.
			for(int j = 0; j < imgSize; j++) {
				
				if(j == 0) {

					holderView.mImg01.setVisibility(View.VISIBLE);
					
					final String imgId = msgList.get(position).getImages().get(j);
					// The thumbnail width is a sixth of screenWidth; on a 720 px screen that is
					// 120, sent both in the URL and to the loader. The cache key uses only imgId,
					// so the same image is shared across rows.
					int picWidth = screenWidth/6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/topic/getSizedImg.jpg?imgId="+imgId+"&width="+picWidth+"&fillWhite=true";
					holderView.mImg01.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(final Bitmap bitmap,
								String imageUrl) {

							// A reused row may show another topic by now.
							if(imageUrl.equals(holderView.mImg01.getTag())) {
								holderView.mImg01
										.setImageBitmap(bitmap);
							}
							
						}
					},picWidth,"topic_list_"+imgId+".assx",true);

				} else if(j == 1) {

					holderView.mImg02.setVisibility(View.VISIBLE);
					
					final String imgId = msgList.get(position).getImages().get(j);
					int picWidth = screenWidth/6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/topic/getSizedImg.jpg?imgId="+imgId+"&width="+picWidth+"&fillWhite=true";
					holderView.mImg02.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(final Bitmap bitmap,
								String imageUrl) {

							if(imageUrl.equals(holderView.mImg02.getTag())) {
								holderView.mImg02
										.setImageBitmap(bitmap);
							}
							
						}
					},picWidth,"topic_list_"+imgId+".assx",true);

				} else if(j == 2) {

					holderView.mImg03.setVisibility(View.VISIBLE);
					
					final String imgId = msgList.get(position).getImages().get(j);
					int picWidth = screenWidth/6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/topic/getSizedImg.jpg?imgId="+imgId+"&width="+picWidth+"&fillWhite=true";
					holderView.mImg03.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(final Bitmap bitmap,
								String imageUrl) {

							if(imageUrl.equals(holderView.mImg03.getTag())) {
								holderView.mImg03
										.setImageBitmap(bitmap);
							}
							
						}
					},picWidth,"topic_list_"+imgId+".assx",true);

				} else if(j == 3) {

					holderView.mImg04.setVisibility(View.VISIBLE);
					
					final String imgId = msgList.get(position).getImages().get(j);
					int picWidth = screenWidth/6;
					String url = Config.Uri.BASE_URIS[Config.VERSION]+"/dynamic/img/topic/getSizedImg.jpg?imgId="+imgId+"&width="+picWidth+"&fillWhite=true";
					holderView.mImg04.setTag(url);
					imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {

						@Override
						public void imageLoaded(final Bitmap bitmap,
								String imageUrl) {

							if(imageUrl.equals(holderView.mImg04.getTag())) {
								holderView.mImg04
										.setImageBitmap(bitmap);
							}
							
						}
					},picWidth,"topic_list_"+imgId+".assx",true);

				}
			
			}

			return convertView;
		}

	}
	
	/**
	 * View holder for one topic row, stored as the row's tag so recycled rows skip findViewById.
	 */
	public class ListViewItem {
		public TextView mTitleTxt;
		public TextView mPeopleTxt;
		public TextView mContentTxt;
		public LinearLayout mImgLayout;
		public ImageView mImg01;
		public ImageView mImg02;
		public ImageView mImg03;
		public ImageView mImg04;
	}
	
	private class GetTopicMyIndexTask extends AsyncTask<String, Void, TopicMyIndexInfoDTO>{
		
		/**
		 * msg and msgType are filled only when the API call throws; onPostExecute shows them when
		 * the result is null.
		 */
		private String msg = "";
		private int msgType;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
		@Override
		protected TopicMyIndexInfoDTO doInBackground(String... params) {
			
			TopicMyIndexInfoDTO infoDto = null;
			
			try {
				
				// Runs off the UI thread using the user's id and session id; a MessagingException
				// leaves infoDto null.
				infoDto = getAppContext().getApiManager().topicMyIndex(mUser.getId(), mUser.getSessionId());
				
				
			} catch (MessagingException e) {
				msg = e.getMessage();
				msgType = e.getExceptionType();
			}
			
			return infoDto;
		}
		
		@Override
		protected void onPostExecute(TopicMyIndexInfoDTO result) {
			
	
			if(result != null) {
				
				// Only the first two tab counts are filled from the response.
				mItemCountTxt01.setText(result.getMyTopic());
				mItemCountTxt02.setText(result.getMyCollect());

			} else {
				
				alert.alertWithExceptionType("", msg, msgType, false);
			}
		}
		
	}
	
	private class GetTopicListTask extends AsyncTask<String, Void, TopicListMsgDTO>{
		
		private String msg = "";
		private int msgType;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// The full-screen loading state is used only for the first page; later pages rely on
			// the list's own footer.
			if(isFirstPage()) {
				mHandler.progress(BasicLoadedAct.State.LOADING);
			}
			
		}
		
		@Override
		protected TopicListMsgDTO doInBackground(String... params) {
			
			TopicListMsgDTO msgDto = null;
			String type = params[0];
			
			try {

				if(type.equals(TYPE_MY)) {
					
					// The page number goes as a string with a page size of "10"; the collection
					// call below takes the same page and size.
					msgDto = getAppContext().getApiManager().topicList(mUser.getId(), mUser.getSessionId(),mCurrentPage+"", "10", "0");

				} else {
					msgDto = getAppContext().getApiManager().topicColList(mUser.getId(), mUser.getSessionId(),mCurrentPage+"", "10");
				}
				
			} catch (MessagingException e) {
				msg = e.getMessage();
				msgType = e.getExceptionType();
			}
			
			return msgDto;
		}
		
		@Override
		protected void onPostExecute(TopicListMsgDTO result) {
			
			if(isFirstPage()) {
				mHandler.progress(BasicLoadedAct.State.LOADED);
			}
			// Called on every outcome, so the list's refresh and load-more state ends even when
			// the request fails.
			mListView.onLoaded();
			
			if(result != null) {
				
				if(result.getInfo().size() > 0) {
					
					// More pages exist only when this page is full and not the last one. With
					// totalPage 3: page 2 with 10 items gives true and the page moves to 3; page 3
					// gives false even with 10 items.
					mHasMorePage = (result.getInfo().size() == 10) && (mCurrentPage != result.getPageInfo().getTotalPage());
		        	 
					// mCurrentPage is still the page just fetched here, because the increment
					// comes after this branch.
					if(isFirstPage()) {
		        		mListAdapter.setList(result.getInfo());
		        	} else {
		        		mListAdapter.addList(result.getInfo());
		        	}
		      	 
					if(mHasMorePage) {
		        		mCurrentPage++;
		        		mListView.addFooter();
		        	} else {
		        		mListView.removeFooter();
		        	}

				} else {
					
					// An empty first page sets the adapter's list to null, which getCount reports
					// as zero rows; an empty later page keeps the rows.
					if(isFirstPage()) {
						mListAdapter.setList(null);
					}
					mListView.removeFooter();
				}
				
			} else {
				
				// A null result comes from a caught exception; msg keeps its empty default if the
				// API returned null without throwing.
				alert.alertWithExceptionType("", msg, msgType, false);
			}
		}
		
	}
	
	// Crops the bitmap to a centered square and clips it to a circle.
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = bitmap;
		try {
			int startLeft = 0, startTop = 0, newBitmapW;
			// The square's side is the smaller dimension, and the offset centers it on the longer
			// one. For 200x300 the side is 200 and startTop is (300-200)/2 = 50.
			if (bitmap.getWidth() <= bitmap.getHeight()) {
				newBitmapW = bitmap.getWidth();
				startTop = (bitmap.getHeight() - bitmap.getWidth()) / 2;
			} else {
				newBitmapW = bitmap.getHeight();
				startLeft = (bitmap.getWidth() - bitmap.getHeight()) / 2;
			}
			bitmap = Bitmap.createBitmap(bitmap, startLeft, startTop,
					newBitmapW, newBitmapW);
			// The output is a new ARGB_8888 bitmap, so the area outside the circle can be fully
			// transparent.
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));

			float roundPx;
			// A corner radius of half the side turns the rounded rect into a circle; a 200 px
			// square gets a radius of 100.
			if (bitmap.getWidth() <= bitmap.getHeight()) {
				roundPx = bitmap.getWidth() / 2.0f;
			} else {
				roundPx = bitmap.getHeight() / 2.0f;
			}

			paint.setAntiAlias(true);
			// Clears the canvas to transparent before the black circle is drawn as a mask.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps the source pixels only where the circle was drawn, so only the circular
			// part of the bitmap survives.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception e) {
			// On any failure the method returns the cropped square if cropping succeeded,
			// otherwise the bitmap it was given.
			output = bitmap;
		}
		return output;
	}
}
