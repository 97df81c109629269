/*
 * Tests the profile editor. It loads the user's fields, saves edits to the server and to the mine
 * screen, and treats the two sex boxes as one choice with a required name. It also picks a head
 * photo through the picture chooser screen and the gallery. Each test logs in and starts the
 * editor, and most wait for the name field to fill because the profile arrives after the screen is
 * created. serverUser reads the first user in the server data.
 */
package com.albeno.android.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;
import com.albeno.android.ui.hottopic.SelectPicPopupWindow;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class InfoActTest extends AppTestBase {

	private JSONObject serverUser() {
		return server.getData().getJSONArray("users").getJSONObject(0);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void editedProfileIsSavedAndShownOnTheMineTab() throws Exception {
		login();
		InfoAct info = start(InfoAct.class);
		// The name field is filled by a load that ends after start, so the test waits before
		// reading any field.
		waitFor(() -> text(info, R.id.nameEdit).equals("王丽"));
		assertTrue(((CheckBox) info.findViewById(R.id.sexWomanCheck)).isChecked());
		assertEquals("wangli@school.example", text(info, R.id.emailEdit));
		assertEquals("wangli_t", text(info, R.id.wechatEdit));

		type(info, R.id.nameEdit, "王丽华");
		click(info, R.id.sexManCheck);
		type(info, R.id.emailEdit, "lihua@school.example");
		type(info, R.id.wechatEdit, "lihua");
		// The title bar's right button is the save action.
		click(info, R.id.title_txt_right);
		assertEquals("保存成功", awaitAlert());
		// Each edited field is checked on the server record, with the sex saved as a text value
		// and the chat id under weixin.
		assertEquals("王丽华", serverUser().getString("name"));
		assertEquals("男", serverUser().getString("sex"));
		assertEquals("lihua@school.example", serverUser().getString("email"));
		assertEquals("lihua", serverUser().getString("weixin"));
		// A newly started mine screen shows the saved name, so the local copy of the user was
		// updated as well.
		assertEquals("王丽华", text(start(MyAct.class), R.id.teacherNameTxt));
	}

	@Test
	public void sexBoxesActAsOneChoiceAndANameIsNeeded() throws Exception {
		login();
		InfoAct info = start(InfoAct.class);
		waitFor(() -> text(info, R.id.nameEdit).equals("王丽"));
		CheckBox man = (CheckBox) info.findViewById(R.id.sexManCheck);
		CheckBox woman = (CheckBox) info.findViewById(R.id.sexWomanCheck);
		man.performClick();
		assertTrue(man.isChecked());
		assertFalse(woman.isChecked());
		// A checked box turns unclickable, so clicking it again cannot leave both boxes empty;
		// only clicking the other box switches the choice.
		assertFalse(man.isClickable());
		woman.performClick();
		assertTrue(woman.isChecked());
		assertFalse(man.isChecked());
		((EditText) info.findViewById(R.id.nameEdit)).setText("");
		click(info, R.id.title_txt_right);
		assertEquals("请输入姓名", awaitAlert());
		assertEquals("王丽", serverUser().getString("name"));
	}

	@Test
	public void chosenPictureBecomesTheHeadPhoto() throws Exception {
		login();
		InfoAct info = start(InfoAct.class);
		waitFor(() -> text(info, R.id.nameEdit).equals("王丽"));
		click(info, R.id.photoMainLayout);
		// The editor opens the chooser for a result with the IS_PHOTO extra set to true.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(info).getNextStartedActivityForResult();
		assertTrue(request.intent.getBooleanExtra(SelectPicPopupWindow.IS_PHOTO, false));

		SelectPicPopupWindow picker = open(request.intent);
		click(picker, R.id.pickPhotoBtn);
		ShadowActivity.IntentForResult gallery = Shadows.shadowOf(picker).getNextStartedActivityForResult();
		// A real 200 by 300 PNG is written to a temp file so that the picked URI points at
		// decodable image data.
		File photo = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The gallery's result is fed back to the chooser, which finishes and passes its own
		// result intent on.
		Shadows.shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(picker.isFinishing());
		Intent picked = Shadows.shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());

		// Handing the chooser's result to the editor starts the upload; the wait ends once the
		// server holds a non-empty image path and the stored user has the same one.
		Shadows.shadowOf(info).receiveResult(request.intent, Activity.RESULT_OK, picked);
		waitFor(() -> !serverUser().getString("imgPath").isEmpty() && storedUser().getImgPath() != null
				&& storedUser().getImgPath().equals(serverUser().getString("imgPath")));
		// The editor shows the new photo as a bitmap background.
		assertTrue(info.findViewById(R.id.photoLayout).getBackground() instanceof BitmapDrawable);

		MyAct my = start(MyAct.class);
		// The mine screen must replace the default head with the uploaded one, and a null
		// background keeps the wait going.
		waitFor(() -> {
			Drawable head = my.findViewById(R.id.teacherPhotoImg).getBackground();
			return head != null && Shadows.shadowOf(head).getCreatedFromResId() != R.drawable.info_default_photo;
		});
	}

	@Test
	public void cancelledPickerChangesNothing() throws Exception {
		login();
		InfoAct info = start(InfoAct.class);
		click(info, R.id.photoMainLayout);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(info).getNextStartedActivityForResult();
		SelectPicPopupWindow picker = open(request.intent);
		// Cancelling finishes the chooser with RESULT_CANCELED, and passing that on must leave the
		// server's empty image path as it was.
		click(picker, R.id.cancelBtn);
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultCode());
		Shadows.shadowOf(info).receiveResult(request.intent, Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultIntent());
		assertEquals("", serverUser().getString("imgPath"));
	}
}
