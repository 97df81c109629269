package com.albeno.android.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales the layouts' fixed sizes, designed for a screen 720 pixels wide, to the real screen.
 */
public class ScreenUtil {

	private static final float DESIGN_WIDTH = 720f;
	private static float scale = 1f;

	public static void setScale(Activity activity) {
		scale = activity.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
	}

	/**
	 * Scales the view's fixed width and height (not match_parent or wrap_content) by the scale;
	 * the mode is not used.
	 */
	public static void scaleProcess(View view, int mode) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			return;
		}
		if (params.width > 0) {
			params.width = (int) (params.width * scale);
		}
		if (params.height > 0) {
			params.height = (int) (params.height * scale);
		}
		view.setLayoutParams(params);
	}
}
