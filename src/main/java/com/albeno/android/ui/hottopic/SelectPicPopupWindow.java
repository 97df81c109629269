/*
 * A small chooser activity: take a photo, pick an image from the gallery, or cancel. Each of the
 * first two buttons starts another app for a result. onActivityResult writes what comes back to a
 * new JPEG in the cache directory, returns its path and finishes. The cancel button finishes with
 * RESULT_CANCELED. A result that is cancelled, empty or fails to write leaves the chooser open for
 * another try.
 */
package com.albeno.android.ui.hottopic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albeno.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture or picks one from the gallery and returns RESULT_OK with the path of a local
 * copy as extra "filePath"; cancel returns no data. With IS_PHOTO the picture is for the head
 * photo.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	public static final String IS_PHOTO = "IS_PHOTO";
	/**
	 * This request code tells onActivityResult to read a camera bitmap.
	 */
	private static final int TAKE_PHOTO = 1;
	/**
	 * This request code tells onActivityResult to copy a content stream.
	 */
	private static final int PICK_PHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_popup);
		if (getIntent().getBooleanExtra(IS_PHOTO, false)) {
			((TextView) findViewById(R.id.popTitleTxt)).setText("设置头像");
		}
		((Button) findViewById(R.id.takePhotoBtn)).setOnClickListener(this);
		((Button) findViewById(R.id.pickPhotoBtn)).setOnClickListener(this);
		((Button) findViewById(R.id.cancelBtn)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takePhotoBtn:
			// No output location is given, so the camera returns its picture as a bitmap in the
			// "data" extra, which is read back below.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			break;
		case R.id.pickPhotoBtn:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_PHOTO);
			break;
		// Every click that is not one of the two picture buttons, which here means cancel, ends
		// the chooser with no data.
		default:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning without finishing keeps the chooser open when the other app was cancelled or
		// returned no Intent.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// The file name uses the current time in milliseconds, so later picks get new files
		// instead of overwriting older ones.
		File file = new File(getCacheDir(), "pic_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			if (requestCode == TAKE_PHOTO) {
				((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				InputStream in = getContentResolver().openInputStream(data.getData());
				byte[] buf = new byte[8192];
				int n;
				// Copies the picked image in 8192-byte chunks until read returns 0 or -1.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			out.close();
		} catch (Exception e) {
			// Any failure to write ends here, before setResult, so the caller gets no path.
			return;
		}
		Intent result = new Intent();
		result.putExtra("filePath", file.getPath());
		setResult(RESULT_OK, result);
		finish();
	}
}
