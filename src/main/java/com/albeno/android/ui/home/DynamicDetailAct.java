/*
 * Shows one message's detail. onCreate reads the id, the student id and the collected flag from
 * the Intent, builds the layout named by getLayoutId and starts DetailTask. DetailTask calls
 * fetchDetail in the background and passes the result to bindDetail, which builds the picture URL
 * and hands everything to showDetail. Subclasses change the screen by overriding getLayoutId,
 * fetchDetail and bindDetail, which must agree on the type of the result object. CollectTask sends
 * the opposite of isCollect to the server and flips the flag only after the call succeeds. Both
 * tasks show the shared loading dialog and are cancelled in onDestroy.
 */
package com.albeno.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.albeno.android.R;
import com.albeno.android.dto.DynamicListInfoDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.Config;

/**
 * One message's detail from the server: sender, time, title, text and first picture. The title
 * bar's right text collects or uncollects it. The notice, score, award and homework screens are
 * this screen; the topic and vote screens extend it.
 */
public class DynamicDetailAct extends BasicLoadedAct implements View.OnClickListener {

	/**
	 * These are the Intent extra keys read in onCreate. Subclasses with their own launch methods
	 * reuse them so that onCreate still finds the values.
	 */
	protected static final String ID = "ID";
	protected static final String STUDENT_ID = "STUDENT_ID";
	protected static final String IS_COLLECT = "IS_COLLECT";

	protected String mId;
	protected String mStudentId;
	protected boolean isCollect;
	protected User mUser;
	protected MyAlertDialog alert = new MyAlertDialog(this);
	private TextView mNameTxt, mTimeTxt, mTitleTxt, mContentTxt;
	private ImageView mPictureImg;
	private DetailTask mDetailTask;
	private CollectTask mCollectTask;

	/**
	 * All detail screens start through this method, and screen must be a subclass of this activity
	 * so that onCreate reads the three extras.
	 */
	protected static void start(Context context, Class<?> screen, String id, String studentId, boolean isCollect) {
		Intent intent = new Intent();
		intent.setClass(context, screen);
		intent.putExtra(ID, id);
		intent.putExtra(STUDENT_ID, studentId);
		intent.putExtra(IS_COLLECT, isCollect);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate() {
		// The user is read once here, and both tasks use its id and session id.
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		mId = getIntent().getStringExtra(ID);
		mStudentId = getIntent().getStringExtra(STUDENT_ID);
		isCollect = getIntent().getBooleanExtra(IS_COLLECT, false);
		// The layout comes from the hook, so each subclass layout must still contain the title bar
		// and the five detail view ids looked up below.
		setContentView(getLayoutId());
		mTitleBar = (TitleBar) findViewById(R.id.title);
		// This first text comes from the Intent extra. bindDetail replaces it with the server's
		// value.
		mTitleBar.setRightTxt(isCollect ? "取消收藏" : "收藏");
		mTitleBar.setOnClickListener(this);
		mNameTxt = (TextView) findViewById(R.id.nameTxt);
		mTimeTxt = (TextView) findViewById(R.id.timeTxt);
		mTitleTxt = (TextView) findViewById(R.id.titleTxt);
		mContentTxt = (TextView) findViewById(R.id.contentTxt);
		mPictureImg = (ImageView) findViewById(R.id.pictureImg);
		// The detail loads as soon as the screen is built, and the task is kept so that onDestroy
		// can cancel it.
		mDetailTask = (DetailTask) new DetailTask().execute();
	}

	protected int getLayoutId() {
		return R.layout.dynamic_detail_act;
	}

	/**
	 * Fetches the detail; runs in the background.
	 */
	protected Object fetchDetail() throws MessagingException {
		// Runs on the DetailTask worker thread. A MessagingException here becomes the error alert,
		// which closes the screen.
		return getAppContext().getApiManager().dynamicDetail(mUser.getId(), mUser.getSessionId(), mId, mStudentId);
	}

	/**
	 * Shows what fetchDetail returned.
	 */
	protected void bindDetail(Object detail) {
		// This cast matches the base fetchDetail only. A subclass that overrides fetchDetail with
		// another type must override bindDetail without calling this one.
		DynamicListInfoDTO info = (DynamicListInfoDTO) detail;
		isCollect = info.isCollect();
		mTitleBar.setRightTxt(isCollect ? "取消收藏" : "收藏");
		// The name field is preferred as the heading, and title is only used when name is null or
		// empty.
		String title = info.getName();
		if (title == null || title.equals("")) {
			title = info.getTitle();
		}
		String type = info.getType();
		JSONArray images = info.getImages();
		String picUrl = null;
		// The server base is chosen by indexing BASE_URIS with Config.VERSION.
		String base = Config.Uri.BASE_URIS[Config.VERSION];
		// The full picture URL is built in the same way everywhere: a path, then the id, then the
		// screen width. With screenWidth 720 the URL ends in "&width=720".
		if (info.getImgURL() != null && !info.getImgURL().equals("")) {
			picUrl = base + info.getImgURL() + info.getId() + "&width=" + screenWidth;
		} else if (images != null && images.size() > 0) {
			String path = images.getJSONObject(0).getString("path");
			// The NoticeAchieve type treats the first image's path like imgURL, a prefix that is
			// followed by the id. Any other type passes the path as a guid to the sized-image
			// endpoint.
			if (type.equals("NoticeAchieve")) {
				picUrl = base + path + info.getId() + "&width=" + screenWidth;
			} else {
				// Homework and Vote each have their own image kind, and every other type falls
				// back to NoticeImg.
				String kind = type.equals("Homework") ? "HomeworkImg" : type.equals("Vote") ? "VoteImg" : "NoticeImg";
				picUrl = base + "/dynamic/img/getSizedImg/" + kind + ".do?guid=" + path + "&width=" + screenWidth + "&fillWhite=false";
			}
		}
		showDetail(info.getPersonName(), info.getSentTime(), title, info.getText(), picUrl);
	}

	protected void showDetail(String name, String time, String title, String text, String picUrl) {
		mNameTxt.setText(name);
		mTimeTxt.setText(time);
		mTitleTxt.setText(title);
		mContentTxt.setText(text);
		// A null URL, meaning no imgURL and no images, hides the picture view instead of leaving
		// an empty space.
		if (picUrl == null) {
			mPictureImg.setVisibility(View.GONE);
			return;
		}
		mPictureImg.setVisibility(View.VISIBLE);
		loadPicture(picUrl, mPictureImg);
	}

	/**
	 * Shows the picture at url in the view, now when cached, else when it arrives.
	 */
	protected void loadPicture(String url, final ImageView view) {
		// A cached bitmap is returned at once and set below. Otherwise the callback sets the
		// picture later. The cache file name comes from the URL's hash.
		Bitmap bitmap = AsyncImageLoader.getInstance(this, 0.1f, "guardian/cache").loadBitmap(url,
				new AsyncImageLoader.ImageCallbackForBitmap() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						view.setImageBitmap(imageBitmap);
					}
				}, screenWidth, "detail_" + url.hashCode() + ".assx", true);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		// The ids come from the TitleBar, which passes its child views' clicks to this listener.
		switch (v.getId()) {
		case R.id.title_img_left:
			finish();
			break;
		case R.id.title_txt_right:
			// Each tap on the right text starts a new CollectTask, and the field keeps only the
			// latest one for cancelling.
			mCollectTask = (CollectTask) new CollectTask().execute();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// super.onDestroy dismisses the loading dialog first; then any task still running is
		// cancelled.
		super.onDestroy();
		cancelAsyncTask(mDetailTask);
		cancelAsyncTask(mCollectTask);
	}

	private class DetailTask extends AsyncTask<String, Void, Object> {
		/**
		 * This stays empty unless an exception sets it, so the alert falls back to the wording for
		 * the failure's type.
		 */
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				return fetchDetail();
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			mHandler.progress(State.LOADED);
			if (result != null) {
				bindDetail(result);
			} else {
				// With finish true, a failed load closes the screen once OK is pressed, because
				// there is nothing to show.
				alert.alertWithExceptionType("", msg, type, true);
			}
		}
	}

	private class CollectTask extends AsyncTask<String, Void, Integer> {
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Sends the opposite of the current state, for example true when the message is
				// not yet collected.
				getAppContext().getApiManager().dynamicPart(mUser.getId(), mUser.getSessionId(), mId, mStudentId, !isCollect);
				return 1;
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			mHandler.progress(State.LOADED);
			if (result == 1) {
				// The message is chosen from the state before the flip, so uncollecting shows the
				// uncollect-success text.
				alert.alert("", isCollect ? "取消收藏成功" : "收藏成功", false);
				isCollect = !isCollect;
				mTitleBar.setRightTxt(isCollect ? "取消收藏" : "收藏");
			} else {
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}
}
