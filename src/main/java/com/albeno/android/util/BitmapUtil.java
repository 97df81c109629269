/*
 * Cuts a bitmap into a round picture by masking its centre square with a circle.
 */
package com.albeno.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapUtil {

	/**
	 * Cuts the centre square of the bitmap to a circle; on failure returns the bitmap as given.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		try {
			// For example, a 300 x 200 bitmap gives side 200 with a left offset of 50 and a top
			// offset of 0.
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
					(bitmap.getHeight() - side) / 2, side, side);
			Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
			// The circle is drawn first as a mask. SRC_IN then keeps the square's pixels only
			// where the circle is, and the rest of the ARGB_8888 output stays transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			Rect rect = new Rect(0, 0, side, side);
			canvas.drawBitmap(square, rect, rect, paint);
			return output;
		} catch (Exception e) {
			// A null bitmap throws above, so it comes back here as null.
			return bitmap;
		}
	}
}
