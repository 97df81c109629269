package com.albeno.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.android.R;

/**
 * The bar atop each screen: a back image (or a left text in its place), the title, and an
 * optional right text. Clicks on those children go to the listener given to
 * setOnClickListener, which tells them apart by id.
 */
public class TitleBar extends RelativeLayout {

	private ImageView mLeftImg;
	private TextView mLeftTxt;
	private TextView mTitleTxt;
	private TextView mRightTxt;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.title_bar, this, true);
		mLeftImg = (ImageView) findViewById(R.id.title_img_left);
		mLeftTxt = (TextView) findViewById(R.id.title_txt_left);
		mTitleTxt = (TextView) findViewById(R.id.title_txt);
		mRightTxt = (TextView) findViewById(R.id.title_txt_right);
		// The layout may give the title as the bar's android:text.
		mTitleTxt.setText(attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
	}

	public void setTitle(String title) {
		mTitleTxt.setText(title);
	}

	public void setLeftTxt(String text) {
		mLeftTxt.setText(text);
		mLeftTxt.setVisibility(View.VISIBLE);
		mLeftImg.setVisibility(View.GONE);
	}

	public void setRightTxt(String text) {
		mRightTxt.setText(text);
		mRightTxt.setVisibility(View.VISIBLE);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mLeftImg.setOnClickListener(listener);
		mLeftTxt.setOnClickListener(listener);
		mRightTxt.setOnClickListener(listener);
	}
}
