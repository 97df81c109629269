/*
 * Lets the user write a hot topic post and send it or save it: choose who can see it, enter a
 * title and text, and attach up to four pictures. When the activity is opened with the save flag
 * and a topic id, GetTopicDetailTask fetches that topic, and initDetailViews fills in the fields
 * and thumbnails. Each picked picture is uploaded at once by UploadFileTask, and only the guid the
 * server returns is kept in imgIdList. That list is paired by index with the thumbnail views in
 * imgViewList. TopicCreateTask later submits those guids with the text, mClassId and mTopicId. The
 * three background tasks share these activity fields and are cancelled in onDestroy.
 */
package com.albeno.android.ui.hottopic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.albeno.android.R;
import com.albeno.android.dto.MessageUploadPicMsgDTO;
import com.albeno.android.dto.StuGroupResultDTO;
import com.albeno.android.dto.TopicThreadListInfoDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.IcdType;
import com.albeno.android.model.User;
import com.albeno.android.parser.MessageUploadPicParser;
import com.albeno.android.parser.Parser;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.ui.message.MessageSavePop;
import com.albeno.android.util.AndroidUtil;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.Config;
import com.albeno.android.util.Logs;
import com.albeno.android.util.ScreenUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HotTopicAddAct extends BasicLoadedAct implements OnClickListener{

	private RelativeLayout mStuGroupLayout;
	private TextView mStuGroupTxt;
	private EditText mTitleEdit;
	private EditText mContentEdit;
	private ImageButton mAddPicImgBtn;
	private LinearLayout mPicLayout;
	
	private TopicCreateTask mTopicCreateTask;
	private UploadFileTask mUploadFileTask;
	private GetTopicDetailTask mGetTopicDetailTask;
	
	/**
	 * Path of the most recently picked picture. onActivityResult sets it before UploadFileTask
	 * reads it, first in doInBackground to upload and again in onPostExecute to decode the
	 * thumbnail.
	 */
	private String mFilePath;
	/**
	 * Audience class id from the selection result. It is null when nothing was chosen or when the
	 * whole platform was chosen, and it is passed unchanged to topicCreate.
	 */
	private String mClassId;
	/**
	 * Comes from the launching intent; used both to load the topic's details and as the topic id
	 * in topicCreate.
	 */
	private String mTopicId;
	
	private boolean isFromSave;
	private static String TYPE_SEND = "1";
	private static String TYPE_SAVE = "0";
	private static String TYPE_DELAY = "3";
	private static String FROM_SAVE = "FROM_SAVE";
	private static String FROM_SAVE_ID = "FROM_SAVE_ID";
	
	private User mUser;
	private View mainView;
	private TopicThreadListInfoDTO mDetailInfo;
	/**
	 * Guids of uploaded or previously saved images, always in the same order as the thumbnails in
	 * imgViewList. Delete handlers rely on this, because they remove the same index from both
	 * lists.
	 */
	private ArrayList<String> imgIdList = new ArrayList<String>();
	private ArrayList<View> imgViewList = new ArrayList<View>();
	private MyAlertDialog alert = new MyAlertDialog(this);
	private AsyncImageLoader imageLoader;
	
	/**
	 * Starts the editor; pass isFromSave true with a topic id to load that topic into the form.
	 */
	public static void actionHotTopicAddAct(Context context, boolean isFromSave, String topicId) {
		Intent intent = new Intent();
		intent.setClass(context, HotTopicAddAct.class);
		intent.putExtra(FROM_SAVE, isFromSave);
		intent.putExtra(FROM_SAVE_ID, topicId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate() {
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		imageLoader = AsyncImageLoader.getInstance(this, 0.1f, "guardian/cache");
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mainView = inflater.inflate(R.layout.hot_topic_add_act, null);
		isFromSave = getIntent().getBooleanExtra(FROM_SAVE, false);
		mTopicId = getIntent().getStringExtra(FROM_SAVE_ID);
		setContentView(mainView);
		ScreenUtil.setScale(this);
		
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);
		mTitleBar.setLeftTxt("取消");
		mTitleBar.setRightTxt("发送");
		
		mStuGroupLayout = (RelativeLayout) findViewById(R.id.stuGroupLayout);
		mStuGroupTxt = (TextView) findViewById(R.id.stuGroupTxt);
		mStuGroupLayout.setOnClickListener(this);
		mTitleEdit = (EditText) findViewById(R.id.titleEdit);
		mContentEdit = (EditText) findViewById(R.id.contentEdit);
		mAddPicImgBtn = (ImageButton) findViewById(R.id.addPicImgBtn);
		mAddPicImgBtn.setOnClickListener(this);
		mPicLayout = (LinearLayout) findViewById(R.id.picLayout);
		// Only an existing topic needs loading; a new post starts with empty fields.
		if (isFromSave) {
			getTopicDetailTask();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mUser= LoginPreference.getInstance(this).getCurrentUser();
	}
	
	private void getTopicDetailTask() {
		mGetTopicDetailTask = (GetTopicDetailTask) new GetTopicDetailTask().execute();
	}
	
	private void initDetailViews() {
		String title = mDetailInfo.getTitle();
		mTitleEdit.setText(title);
		String text = mDetailInfo.getText();
		mContentEdit.setText(text);
		ArrayList<String> images = mDetailInfo.getImages();
		// Each saved image gets a thumbnail row, and its guid is added to imgIdList so it is
		// resubmitted unless deleted.
		for(int i = 0; i < images.size(); i++){
			final String imgId = images.get(i);
			imgIdList.add(imgId);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View itemView = inflater.inflate(R.layout.hot_topic_new_pic_item, null);
			mPicLayout.addView(itemView);
			imgViewList.add(itemView);
			
			final ImageView imgView = (ImageView) itemView.findViewById(R.id.picImg);
			ImageButton imgDeleteBtn = (ImageButton) itemView.findViewById(R.id.picDeleteImgBtn);
			imgDeleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds this row's current position by identity, since earlier deletions shift
					// the indexes.
					int index = 0;
					for(int i = 0; i < imgViewList.size(); i++) {
						View view = imgViewList.get(i);
						if(view == itemView) {
							index = i;
							break;
						}
					}
					mPicLayout.removeView(itemView);
					// The same index is removed from both lists so guids and views stay paired.
					imgViewList.remove(index);
					imgIdList.remove(index);
				}
			});
			// Thumbnail width is one fifth of the screen; for example, a 1080 px wide screen gives
			// 216, which is sent as the width parameter.
			int picWidth = screenWidth/5;
			String url = Config.Uri.BASE_URIS[Config.VERSION] + "/dynamic/img/getSizedImg/TopicImg.do?guid=" + imgId + "&width=" + picWidth + "&fillWhite=false";
			Bitmap bitmap = imageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallbackForBitmap() {
	
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					imgView.setImageBitmap(imageBitmap);
				}
			}, picWidth, "topic_item_" + imgId + ".assx", true);
			// A non-null return is shown at once; otherwise the callback sets the image when
			// loading completes.
			if (bitmap != null) {
				imgView.setImageBitmap(bitmap);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.stuGroupLayout:
				HotTopicStuGroupSelAct.actionStuGroupSelAct(this);
				break;
			case R.id.addPicImgBtn:
				// The limit counts only guids already in imgIdList, so a picture whose upload is
				// still running is not yet included.
				if(imgIdList.size() >= 4) {
					alert.alert("", "最多只能添加4张图片", false);
				} else {
					Intent intent = new Intent();
					intent.setClass(this, SelectPicPopupWindow.class);
					this.startActivityForResult(intent, 200);
				}
				break;
			// The right title text submits the topic as sent.
			case R.id.title_txt_right:
				doSubmitWithStatus(TYPE_SEND);
				break;
			// The left title text opens MessageSavePop, and its answer is handled under request
			// code 300.
			case R.id.title_txt_left:
				Intent intent = new Intent();
				intent.setClass(this, MessageSavePop.class);
				startActivityForResult(intent, 300);
				break;
		}
	}
	
	private void doSubmitWithStatus(String status) {
		String stuGroupStr = mStuGroupTxt.getText().toString();
		String contentStr = mContentEdit.getText().toString();
		// The audience must be chosen, and the post needs text or at least one picture; a picture
		// with empty text passes.
		if (stuGroupStr.equals("")) {
			alert.alert("", "请选择谁能看见", false);
		} else if (contentStr.equals("") && imgIdList.size() == 0) {
			alert.alert("", "请输入文字内容", false);
		} else {
			mTopicCreateTask = (TopicCreateTask) new TopicCreateTask().execute(status);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				Bundle bundle = intent.getExtras();
				StuGroupResultDTO result = (StuGroupResultDTO) bundle.getSerializable("RESULT_MSG");
				mClassId = result.getClassId();
				String className = result.getClassName();
				boolean isAllPlat = result.isWhetherAll();
				// Choosing the whole platform clears mClassId, so no class id is sent with the
				// topic.
				if (isAllPlat) {
					mStuGroupTxt.setText("全平台用户");
					mClassId = null;
				} else {
					mStuGroupTxt.setText(className);
				}
			}
		} else if (requestCode == 200) {
			// Request 200 returns the picked picture's path, which is uploaded immediately.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bl = intent.getExtras();
				mFilePath = bl.getString("filePath");
				uploadFileTask();
			}
		} else if (requestCode == 300) {
			if (resultCode == Activity.RESULT_OK) {
				String status = intent.getStringExtra("status");
				// A TYPE_SAVE answer resubmits the post as a draft; any other status closes the
				// editor without saving.
				if (status.equals(TYPE_SAVE)) {
					doSubmitWithStatus(TYPE_SAVE);
				} else {
					finish();
				}
			}
		}
	}
	
	private void uploadFileTask() {
		mUploadFileTask = (UploadFileTask) new UploadFileTask().execute();
	}
	
	private class TopicCreateTask extends AsyncTask<String, Void, Integer> {
		
		private String msg = "";
		private int type;
		private String status;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Kept in a field so that onPostExecute can choose the matching success message.
			status = params[0];
			
			try {
				JSONArray imageIds = new JSONArray();
				for(int i = 0; i < imgIdList.size(); i++) {
					String id = imgIdList.get(i);
					// Empty ids are left out of the submitted array.
					if (!id.equals("")) {
						imageIds.add(id);
					}
				}
				getAppContext().getApiManager().topicCreate(mUser.getId(), mUser.getSessionId(), "2",
						mTitleEdit.getText().toString(), mContentEdit.getText().toString(), true,
						true, imageIds, status, mClassId, mTopicId);
				// 1 marks success and -1 failure; on failure, msg and type hold the exception
				// details for the alert.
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
				// Anything other than save or send falls to the last branch, which is where
				// TYPE_DELAY ends up.
				if (status.equals(TYPE_SAVE)) {
					alert.alert("", "保存成功", true);
				} else if (status.equals(TYPE_SEND)) {
					alert.alert("", "发送成功", true);
				} else {
					alert.alert("", "定时发送设置成功", true);
				}
			} else {
				alert.alertWithExceptionType("", msg, type, false);
			}
		}
	}
	
	private class UploadFileTask extends AsyncTask<String, Void, MessageUploadPicMsgDTO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}
		
		@Override
		protected MessageUploadPicMsgDTO doInBackground(String... params) {
			String uploadUrl = Config.Uri.BASE_URIS[Config.VERSION] + "/img/upload/TopicImg.json?";
			Logs.d("HotTopicAddAct upload", "upload begin: " + uploadUrl);
			return (MessageUploadPicMsgDTO) uploadImage(uploadUrl,mFilePath);
		}
		
		@Override  
		protected void onPostExecute(MessageUploadPicMsgDTO result) {
			mHandler.progress(State.LOADED);
			if(result != null) {
				// A result code of 0 means the upload succeeded and the response carries the new
				// image's guid.
				int resultCode = Integer.parseInt(result.getResultCode());
				if(resultCode == 0) {
					String picId = result.getInfo().getGuid();
					// The guid is added here, and addImgToPicLayout appends the matching view, so
					// both lists grow at the same index.
					imgIdList.add(picId);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode fills outWidth without allocating pixels, so the sample
					// size can be chosen before the real decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mFilePath, options);
					// For example, a 3000 px wide photo gives 20 and a 100 px one gives 0, which
					// is raised to 1. The decoder itself may round the sample size down to a power
					// of two.
					int i = (int)(options.outWidth/150.0);
					if(i == 0) {
						i = 1;
					}
					options.inSampleSize = i;
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(mFilePath, options);
					// Scales the decoded width to one fifth of the screen; for example, a 150 px
					// bitmap on a 1080 px screen gets 216 / 150 = 1.44.
					float scale = (screenWidth/5.0f)/bitmap.getWidth();
					Bitmap newBit =	getScaleBitmap(bitmap, scale);
					addImgToPicLayout(newBit);
				} else {
					alert.alert("", "照片上传失败", false);
				}
			} else {
				alert.alert("", "照片上传失败", false);
			}
		}
	}
	
	/**
	  * Uploads an image file to the server as a multipart POST request
	  * together with app, device and user parameters.
	  * 
	  * @param url
	  *            the URL of the server to which the file should be posted
	  * @param filepath
	  *            path to the file on the device's filesystem
	  * @return the parsed server response, or null if the file does not exist
	  *         or the upload fails
	  */
	public IcdType uploadImage(String url, String filepath) {

		// Stays null unless the server answers 200 and the body is parsed.
		IcdType result = null;
		File file = new File(filepath);
			// A missing file returns null, which UploadFileTask reports as a failed upload.
			if (!file.exists()) {
				return null;
			}
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			
			FileBody fileBody = new FileBody(file, "image/jpeg");
			MultipartEntity entity = new MultipartEntity();
			
			entity.addPart("file", fileBody);
			
			// StringBody may throw UnsupportedEncodingException. It is only logged, and the
			// request is still sent with the parts added before the failure.
			try {
				
				String version = AndroidUtil.getAppVersion(this);
				entity.addPart("version", new StringBody(version));
				String IMEI = AndroidUtil.getDeviceId(this);
				entity.addPart("IMEI", new StringBody(IMEI));
				entity.addPart("os", new StringBody("Android"));
				String personId = mUser.getId();
				entity.addPart("personId", new StringBody(personId));
				// teacherId is sent with the same user id as personId.
				String teacherId = mUser.getId();
				entity.addPart("teacherId", new StringBody(teacherId));
				String sessionId = mUser.getSessionId();
				entity.addPart("sessionId", new StringBody(sessionId));
				entity.addPart("imgTypeId", new StringBody("0"));
				
				Logs.d("HotTopicAddAct upload", "upload params: version:" + version);
				Logs.d("HotTopicAddAct upload", "upload params: IMEI:" + IMEI);
				Logs.d("HotTopicAddAct upload", "upload params: personId:" + personId);
				Logs.d("HotTopicAddAct upload", "upload params: teacherId:" + teacherId);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			post.setEntity(entity); 
			try {  
				HttpResponse response = client.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 leaves result null.
				if(statusCode == HttpStatus.SC_OK) {
					String msgString = null;
					try {
						msgString = EntityUtils.toString(response.getEntity(), "utf-8");
					} catch (ParseException fe) {
						// These MessagingExceptions are caught by the outer catch below, so a
						// failed body read also ends as a null result.
						throw new MessagingException(0, fe.getMessage());
					} catch (IOException ie) {
						throw new MessagingException(1, ie.getMessage());
					}

					Parser<? extends IcdType> parser = new MessageUploadPicParser();
					Logs.d("HotTopicAddAct upload", "upload result: " + msgString);
					result = parser.parse(msgString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
		return result;
	}
	
	/**
	 * Returns a copy of sourceBit scaled by scale on both axes with filtering, and recycles
	 * sourceBit.
	 */
	private Bitmap getScaleBitmap(Bitmap sourceBit, float scale) {
		Matrix matrix = new Matrix(); 
		matrix.postScale(scale, scale); //长和宽放大缩小的比例
		Bitmap resizeBitmap = Bitmap.createBitmap(sourceBit, 0, 0, sourceBit.getWidth(), sourceBit.getHeight(), matrix, true);
		// Once recycled, the source bitmap must not be used again; only the returned bitmap is
		// valid.
		sourceBit.recycle();
		return resizeBitmap;
	}
	
	/**
	 * Appends a thumbnail row for a newly uploaded picture. Its delete button removes the row and
	 * the guid at the same index.
	 */
	private void addImgToPicLayout(Bitmap bitmap){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View itemView = inflater.inflate(R.layout.hot_topic_new_pic_item, null);
		mPicLayout.addView(itemView);
		imgViewList.add(itemView);
		ImageView imgView = (ImageView) itemView.findViewById(R.id.picImg);
		imgView.setImageBitmap(bitmap);
		ImageButton imgDeleteBtn = (ImageButton) itemView.findViewById(R.id.picDeleteImgBtn);
		imgDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = 0;
				for(int i = 0; i < imgViewList.size(); i++) {
					View view = imgViewList.get(i);
					if(view == itemView) {
						index = i;
						break;
					}
				}
				mPicLayout.removeView(itemView);
				imgViewList.remove(index);
				imgIdList.remove(index);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each task field is null if that task was never started.
		cancelAsyncTask(mTopicCreateTask);
		cancelAsyncTask(mUploadFileTask);
		cancelAsyncTask(mGetTopicDetailTask);
	}
	
	private class GetTopicDetailTask extends AsyncTask<String, Void, TopicThreadListInfoDTO> {
		
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}
		
		@Override
		protected TopicThreadListInfoDTO doInBackground(String... param) {
			TopicThreadListInfoDTO info = null;
			try {
				info = 
					getAppContext().getApiManager()
					.topicDetail(mUser.getId(), mUser.getSessionId(), mTopicId);
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
			}
			return info;
		}
		
		@Override
		protected void onPostExecute(TopicThreadListInfoDTO result) {
			mHandler.progress(State.LOADED);
			// The form is filled only when details arrived; otherwise the stored exception message
			// is shown.
			if (result != null) {
				mDetailInfo = result;
				initDetailViews();
			} else {
				alert.alertWithExceptionType("", msg, type, true);
			}
		}
	}
}
