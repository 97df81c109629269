/*
 * Lets the logged-in user view and edit their profile. On create, a GetInfoTask fetches the
 * profile from the server. It fills the name, sex, email and WeChat fields, copies the result into
 * the stored User, and shows the head image cropped to a circle. Saving posts the edited fields
 * through SaveInfoTask; tapping the photo area opens SelectPicPopupWindow for a result, after
 * which UploadFileTask sends the chosen file as a multipart POST via uploadImage. The tasks share
 * mUser and mFilePath and report back through mHandler progress states and the shared alert
 * dialog, and onDestroy cancels whichever of them were started.
 */
package com.albeno.android.ui.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.albeno.android.R;
import com.albeno.android.dto.RetrivePsnInfoInfoDTO;
import com.albeno.android.dto.UploadPicMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.IcdType;
import com.albeno.android.model.User;
import com.albeno.android.parser.Parser;
import com.albeno.android.parser.UploadPicParser;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;
import com.albeno.android.ui.hottopic.SelectPicPopupWindow;
import com.albeno.android.util.AndroidUtil;
import com.albeno.android.util.AsyncImageLoader;
import com.albeno.android.util.Config;
import com.albeno.android.util.ScreenUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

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

/**
 * Implements its own click listener, so the title bar, the two sex check boxes and the photo area
 * all route into onClick.
 */
public class InfoAct extends BasicLoadedAct implements View.OnClickListener {

    /**
     * Handles to the started tasks, kept so onDestroy can cancel them; each stays null until its
     * task is first started.
     */
    private GetInfoTask mGetInfoTask;
    private SaveInfoTask mSaveInfoTask;
    private UploadFileTask mUploadFileTask;

    /**
     * Stored user loaded from LoginPreference; its id and session id go with every request, and it
     * is written back to the preference after each fetch, save and upload.
     */
    private User mUser;
    private AsyncImageLoader imageLoader;

    /**
     * Upload kind passed to UploadFileTask as a string; it starts as TYPE_PHOTO and onClick only
     * assigns TYPE_PHOTO, so uploads from this screen go to the head-image URL.
     */
    private int mType = TYPE_PHOTO;
    /**
     * Upload kinds compared in UploadFileTask: 0 selects the head-image endpoint and any other
     * value selects the certificate endpoint.
     */
    private static int TYPE_PHOTO = 0;
    private static int TYPE_CERTIFICATE = 1;
    /**
     * Receives the info string of a successful upload response.
     */
    private String mPicId = "";

    private EditText mNameEdit;
    private EditText mEmailEdit;
    private EditText mWechatEdit;
    private RelativeLayout mPhotoLayout;
    private RelativeLayout mPhotoMainLayout;
    private CheckBox mManCheck, mWomanCheck;

    public static void actionInfoAct(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, InfoAct.class);
        context.startActivity(intent);
    }

    /**
     * Path of the picture returned by the picker; it is set in onActivityResult and read by
     * UploadFileTask on its background thread, so it must be set before that task starts.
     */
    private String mFilePath;

    private MyAlertDialog alert = new MyAlertDialog(this);

    @Override
    protected void onCreate() {
        // The loader is obtained before getInfo runs because GetInfoTask uses it to fetch the head
        // image once the profile arrives.
        imageLoader = AsyncImageLoader.getInstance(this, 0.1f, "guardian/cache");
        mUser = LoginPreference.getInstance(this).getCurrentUser();
        setContentView(R.layout.info_act);
        ScreenUtil.setScale(this);

        mTitleBar = (TitleBar) findViewById(R.id.title);
        // The right title text acts as the save button, handled under title_txt_right in onClick.
        mTitleBar.setRightTxt("保存");
        mTitleBar.setOnClickListener(this);
        mPhotoLayout = (RelativeLayout) findViewById(R.id.photoLayout);
        mPhotoMainLayout = (RelativeLayout) findViewById(R.id.photoMainLayout);
        mPhotoMainLayout.setOnClickListener(this);

        mNameEdit = (EditText) findViewById(R.id.nameEdit);
        mManCheck = (CheckBox) findViewById(R.id.sexManCheck);
        mWomanCheck = (CheckBox) findViewById(R.id.sexWomanCheck);
        mManCheck.setOnClickListener(this);
        mWomanCheck.setOnClickListener(this);
        // Male is the default selection until the fetched profile says otherwise.
        mManCheck.setChecked(true);
        mWomanCheck.setChecked(false);
        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mWechatEdit = (EditText) findViewById(R.id.wechatEdit);

        // The fetch runs last so every view it fills has already been looked up.
        getInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored user on every resume, so changes persisted elsewhere are used by the
        // next request.
        mUser = LoginPreference.getInstance(this).getCurrentUser();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two boxes act as a radio pair. The checked one is made unclickable so tapping it
            // again cannot leave neither box checked, and the other stays clickable to switch.
            case R.id.sexManCheck:
                mManCheck.setChecked(true);
                mWomanCheck.setChecked(false);
                mManCheck.setClickable(false);
                mWomanCheck.setClickable(true);
                break;
            case R.id.sexWomanCheck:
                mManCheck.setChecked(false);
                mWomanCheck.setChecked(true);
                mManCheck.setClickable(true);
                mWomanCheck.setClickable(false);
                break;
            // Request code 1 ties this picker launch to the check in onActivityResult.
            case R.id.photoMainLayout:
                mType = TYPE_PHOTO;
                Intent intent = new Intent();
                intent.putExtra(SelectPicPopupWindow.IS_PHOTO, true);
                intent.setClass(this, SelectPicPopupWindow.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.title_img_left:
                finish();
                break;
            case R.id.title_txt_right:
                // An empty name shows a prompt instead of starting the save.
                if (mNameEdit.getText().toString().equals("")) {
                    alert.alert("", "请输入姓名", false);
                } else {
                    saveInfo();
                }
                break;
        }
    }

    private void saveInfo() {
        // Each call starts a new task and overwrites the stored handle, so only the latest task is
        // passed to cancelAsyncTask in onDestroy.
        mSaveInfoTask = (SaveInfoTask) new SaveInfoTask().execute();
    }

    private void getInfo() {
        mGetInfoTask = (GetInfoTask) new GetInfoTask().execute();
    }

    /**
     * Fetches the profile. On failure, the exception message and type are kept in msg and type so
     * onPostExecute can show them on the UI thread.
     */
    private class GetInfoTask extends AsyncTask<String, Void, RetrivePsnInfoInfoDTO> {
        private String msg = "";
        private int type;

        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.progress(State.LOADING);
        }

        @Override
        protected RetrivePsnInfoInfoDTO doInBackground(String... params) {
            RetrivePsnInfoInfoDTO result;
            try {
                // A MessagingException becomes a null result, which onPostExecute treats as
                // failure.
                result = getAppContext().getApiManager().retrivePsnInfo(mUser.getId(), mUser.getSessionId());
            } catch (MessagingException e) {
                msg = e.getMessage();
                type = e.getExceptionType();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(RetrivePsnInfoInfoDTO result) {
            // Progress is cleared before either branch, so the loading state ends on success and
            // on failure alike.
            mHandler.progress(State.LOADED);
            if (result != null) {
                String name = result.getName();
                if (name != null) {
                    mNameEdit.setText(name);
                } else {
                    mNameEdit.setText("");
                }
                // Sex arrives as text. Exactly 男 selects male, any other non-null value selects
                // female, and null falls back to male, with the same clickable rules as onClick.
                String sex = result.getSex();
                if (sex != null) {
                    if (sex.equals("男")) {
                        mManCheck.setChecked(true);
                        mWomanCheck.setChecked(false);
                        mManCheck.setClickable(false);
                        mWomanCheck.setClickable(true);
                    } else {
                        mManCheck.setChecked(false);
                        mWomanCheck.setChecked(true);
                        mManCheck.setClickable(true);
                        mWomanCheck.setClickable(false);
                    }
                } else {
                    mManCheck.setChecked(true);
                    mWomanCheck.setChecked(false);
                    mManCheck.setClickable(false);
                    mWomanCheck.setClickable(true);
                }
                mEmailEdit.setText(result.getEmail());
                mWechatEdit.setText(result.getWeixin());
                // Every fetched field is copied into mUser and persisted, so other readers of
                // LoginPreference see the server's values.
                mUser.setAccountStatus(result.getAccountStatus());
                mUser.setBrief(result.getBrief());
                mUser.setCertificate(result.getCertificate());
                mUser.setCityId(result.getCityId());
                mUser.setEmail(result.getEmail());
                mUser.setImgPath(result.getImgPath());
                mUser.setMobile(result.getMobile());
                mUser.setName(result.getName());
                mUser.setLoginId(result.getLoginId());
                mUser.setSex(result.getSex());
                mUser.setWeixin(result.getWeixin());
                LoginPreference.getInstance(InfoAct.this).updateUser(mUser);

                // The head-image URL appends the stored image id as guidName; the same id also
                // forms the loader's cache key.
                String imgPath = result.getImgPath();
                String url = Config.Uri.BASE_URIS[Config.VERSION]
                        + "/dynamic/img/getImg/HeadImg.do?sizeType=b&guidName="
                        + imgPath;
                // The loader may return a bitmap at once or deliver it later through the callback,
                // so both paths apply the same circular background.
                Bitmap bitmap = imageLoader.loadBitmap(url,
                        new AsyncImageLoader.ImageCallbackForBitmap() {
                            @Override
                            public void imageLoaded(Bitmap bitmap,
                                                    String imageUrl) {
                                mPhotoLayout.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
                            }
                        }, 150, "head" + imgPath + ".assx", true);

                if (bitmap != null) {
                    mPhotoLayout.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
                }
            } else {
                alert.alertWithExceptionType("", msg, type, false);
            }
        }
    }

    /**
     * Saves the edited profile. The result is 1 on success and -1 when the API throws, with the
     * message and type kept for the alert.
     */
    private class SaveInfoTask extends AsyncTask<String, Void, Integer> {
        private String msg = "";
        private int type;

        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.progress(State.LOADING);
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result;
            try {
                // Sex is sent as 1 when the male box is checked and 0 otherwise; the text fields
                // are trimmed before sending.
                getAppContext().getApiManager().infoSave(
                        mUser.getId(),
                        mUser.getSessionId(),
                        mNameEdit.getText().toString().trim(),
                        (mManCheck.isChecked()) ? 1 : 0,
                        mEmailEdit.getText().toString().trim(),
                        mWechatEdit.getText().toString().trim()
                );
                result = 1;
            } catch (MessagingException e) {
                msg = e.getMessage();
                type = e.getExceptionType();
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mHandler.progress(State.LOADED);

            // Only the name is copied into the stored user after saving; the other edited fields
            // stay as last fetched until the next GetInfoTask.
            if (result == 1) {
                mUser.setName(mNameEdit.getText().toString());
                LoginPreference.getInstance(InfoAct.this).updateUser(mUser);
                alert.alert("", "保存成功", true);
            } else {
                alert.alertWithExceptionType("", msg, type, false);
            }
        }
    }

    /**
     * Passes each task handle to cancelAsyncTask; a handle is null if that task was never started.
     */
    protected void onDestroy() {
        super.onDestroy();
        cancelAsyncTask(mGetInfoTask);
        cancelAsyncTask(mSaveInfoTask);
        cancelAsyncTask(mUploadFileTask);
    }

    /**
     * Only results for request code 1 that carry extras are handled. The picked path is stored
     * first because the upload task reads mFilePath.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                mFilePath = bundle.getString("filePath");
                // mType is passed as a decimal string, e.g. 0 becomes "0", and is parsed back with
                // Integer.valueOf in doInBackground.
                uploadFileTask(mType + "");
            }
        }
    }

    private void uploadFileTask(String status) {
        mUploadFileTask = (UploadFileTask) new UploadFileTask().execute(new String[]{status});
    }

    /**
     * Uploads the picked file. For a head image it shows the photo at once and stores the new
     * image id.
     */
    private class UploadFileTask extends AsyncTask<String, Void, UploadPicMsgDTO> {
        private String msg = "";
        private int status;

        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.progress(State.LOADING);
        }

        @Override
        protected UploadPicMsgDTO doInBackground(String... params) {
            // status is kept in a field so onPostExecute can branch on the same upload kind.
            status = Integer.valueOf(params[0]).intValue();
            String url = "";
            if (status == TYPE_PHOTO) {
                url = Config.Uri.BASE_URIS[Config.VERSION] + "/img/headImg/upload.json?";
            } else {
                url = Config.Uri.BASE_URIS[Config.VERSION] + "/img/teacherCert/upload.json?";
            }
            // uploadImage returns null on any failure, which onPostExecute reports as a failed
            // upload.
            return (UploadPicMsgDTO) uploadImage(url, mFilePath);
        }

        @Override
        protected void onPostExecute(UploadPicMsgDTO result) {
            mHandler.progress(State.LOADED);
            if (result != null) {
                // A result code of 0 means success; any other code shows the server's resultInfo.
                if (Integer.parseInt(result.getResultCode()) == 0) {
                    mPicId = result.getInfo();
                    if (status == TYPE_PHOTO) {
                        if (result.getResultCode().equals("0")) {
                            // 显示用户头像
                            Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
                            mPhotoLayout.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));

                            // The user is reloaded from the preference before and after the
                            // update, so mUser matches what was persisted.
                            mUser = LoginPreference.getInstance(InfoAct.this).getCurrentUser();
                            mUser.setImgPath(result.getInfo());
                            LoginPreference.getInstance(InfoAct.this).updateUser(mUser);
                            mUser = LoginPreference.getInstance(InfoAct.this).getCurrentUser();

                            // Refetching the profile refreshes all fields and reloads the head
                            // image from the server under its new id.
                            getInfo();
                        }
                    } else {
                        if (result.getResultCode().equals("0")) {
                        }
                    }
                } else {
                    alert.alert("", result.getResultInfo(), false);
                }
            } else {
                alert.alert("", "照片上传失败，请重新上传", false);
            }
        }
    }

    /**
     * Posts the file as multipart form data with device and session fields, then parses a 200
     * response with UploadPicParser. Returns null when the file does not exist, when the status is
     * not 200, or when any exception occurs. The outer catch also absorbs the MessagingException
     * thrown while reading the body.
     */
    public IcdType uploadImage(String requestUrl, String filepath) {
        IcdType result = null;
        File file = new File(filepath);
        if (!file.exists()) {
            return result;
        }
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(requestUrl);

        // The file part is always labelled image/jpeg.
        FileBody fileBody = new FileBody(file, "image/jpeg");
        MultipartEntity mpEntity = new MultipartEntity();
        mpEntity.addPart("file", fileBody);

        try {
            mpEntity.addPart("version", new StringBody(AndroidUtil.getAppVersion(this)));
            mpEntity.addPart("os", new StringBody("Android"));
            mpEntity.addPart("IMEI", new StringBody(AndroidUtil.getDeviceId(this)));
            mpEntity.addPart("personId", new StringBody(mUser.getId()));
            // The same user id is sent as both personId and teacherId.
            mpEntity.addPart("teacherId", new StringBody(mUser.getId()));
            mpEntity.addPart("sessionId", new StringBody(mUser.getSessionId()));
            mpEntity.addPart("imgTypeId", new StringBody("1"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        httpPost.setEntity(mpEntity);
        try {
            HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                String value = null;
                try {
                    // The response body is decoded as UTF-8 before parsing.
                    value = EntityUtils.toString(response.getEntity(), "utf-8");
                } catch (ParseException e) {
                    throw new MessagingException(0, e.getMessage());
                } catch (IOException e) {
                    throw new MessagingException(1, e.getMessage());
                }

                Parser<? extends IcdType> parser = new UploadPicParser();
                result = parser.parse(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * 功能:获得圆角图片的方法
     *
     * @return 居中裁成正方形后的圆形图片，出错时返回传入的图片
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Crops the centre square. For a 200x300 bitmap, w <= h, so h becomes 200 and y =
        // (300-200)/2 = 50, giving a 200x200 crop from (0,50). A 300x200 bitmap gets x = 50
        // instead.
        Bitmap output = null;
        try {
            int x = 0;
            int y = 0;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w <= h) {
                h = w;
                x = 0;
                y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
            } else {
                w = h;
                x = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                y = 0;
            }
            bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);

            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // 带有颜色的画笔
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()));
            // With a square crop the radius is half the side, so for 200x200 it is 100 and the
            // rounded rectangle becomes a full circle.
            float roundPixels;
            // 设置圆角弧度
            if (bitmap.getWidth() <= bitmap.getHeight()) {
                roundPixels = bitmap.getWidth() / 2.0f;
            } else {
                roundPixels = bitmap.getHeight() / 2.0f;
            }

            paint.setAntiAlias(true);
            // The canvas starts fully transparent, so the area outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);

            // 设置画笔颜色
            paint.setColor(Color.BLACK);
            // 画出弧度
            canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);

            // 绘制图片
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // SRC_IN keeps the bitmap's pixels only where the black circle was drawn, so only the
            // shape of that fill matters, not its colour.
            Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            canvas.drawBitmap(bitmap, bitmapRect, rect, paint);
        } catch (Exception e) {
            // On any exception, including a null input, the input bitmap is returned (or its
            // square crop, if cropping had already run) instead of a rounded one.
            output = bitmap;
        }

        return output;
    }
}
