/*
 * Tests MyClassStudentAddAct, which adds a student to class "c1" or edits an existing one,
 * depending on the isFromAdd flag. The helpers open the screen after login and reach into the rows
 * of the guardian contact layout. They also drive the relation list dialog and the birthday date
 * dialog, and look up students in the server's "students" array so each test can check what a save
 * wrote. In add mode the save is the add button. In edit mode the add button is hidden and the
 * save is the right title text.
 */
package com.albeno.android.ui.home.myclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class MyClassStudentAddActTest extends AppTestBase {

	/**
	 * Set by open(...), which every test calls first; each helper below reads this field.
	 */
	private MyClassStudentAddAct screen;

	private void open(boolean isFromAdd, String studentId, boolean isAddMyChild) throws Exception {
		login();
		MyClassStudentAddAct.actionMyClassStudentAddAct(launcher(), isFromAdd, "c1", studentId, isAddMyChild);
		screen = open(nextStarted());
	}

	/**
	 * Rows are the children of guarContactLayout in display order, so row i is the i-th relative
	 * shown.
	 */
	private View row(int i) {
		return ((LinearLayout) screen.findViewById(R.id.guarContactLayout)).getChildAt(i);
	}

	private EditText edit(int row, int id) {
		return (EditText) row(row).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the row's relation button and picks an item from the newest dialog, which must list 7
	 * relations; item 0 is saved as type 1 and item 1 as type 2, while a name typed straight into
	 * the row is saved as type 7.
	 */
	private void chooseRelation(int row, int item) {
		row(row).findViewById(R.id.nameBtn).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(7, list.getListView().getAdapter().getCount());
		Shadows.shadowOf(list).clickOnItem(item);
	}

	/**
	 * Month is taken 1-based and passed as month - 1 because DatePicker months are 0-based;
	 * picking 2018, 5, 20 shows "2018-5-20" unpadded, unlike the padded format of the default date
	 * and of a loaded birthday.
	 */
	private void pickBirthday(int year, int month, int day) {
		screen.findViewById(R.id.birthdayBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.getWindow().findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
		dialog.getWindow().findViewById(R.id.tx_alert_btn_ok).performClick();
	}

	/**
	 * Returns the first student whose field key equals value, or null; value must not be null
	 * because equals is called on it.
	 */
	private JSONObject student(String key, String value) {
		for (Object o : server.getData().getJSONArray("students")) {
			if (value.equals(((JSONObject) o).getString(key))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	public void studentIsAddedWithRelatives() throws Exception {
		open(true, null, false);
		// Add mode prefills the roll number from the server, here "6", and the birthday with
		// today's date in yyyy-MM-dd.
		waitFor(() -> text(R.id.schoolNumEdit).equals("6"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(R.id.birthdayBtn));
		type(screen, R.id.nameEdit, "周小雨");
		click(screen, R.id.sexWomanCheck);
		chooseRelation(0, 0);
		assertEquals("爸爸", edit(0, R.id.nameEdit).getText().toString());
		edit(0, R.id.phoneEdit).setText("13700000001");
		edit(1, R.id.nameEdit).setText("舅舅");
		edit(1, R.id.phoneEdit).setText("13700000002");
		pickBirthday(2018, 5, 20);
		assertEquals("2018-5-20", text(R.id.birthdayBtn));
		click(screen, R.id.addBtn);
		assertEquals("添加成功", awaitAlert());

		// The checked woman box is saved as sex 0, and contacts keep row order: row 0 from the
		// relation list and row 1 with a typed name.
		JSONObject added = student("name", "周小雨");
		assertEquals("c1", added.getString("classId"));
		assertEquals("6", added.getString("studentRollId"));
		assertEquals(0, added.getIntValue("sex"));
		assertEquals("2018-5-20", added.getString("birthday"));
		JSONArray contacts = added.getJSONArray("guarContact");
		assertEquals(1, contacts.getJSONObject(0).getIntValue("type"));
		assertEquals("13700000001", contacts.getJSONObject(0).getString("mobile"));
		assertEquals(7, contacts.getJSONObject(1).getIntValue("type"));
	}

	@Test
	public void addFormIsChecked() throws Exception {
		open(true, null, false);
		waitFor(() -> text(R.id.schoolNumEdit).equals("6"));
		String today = text(R.id.birthdayBtn);
		// A date in 2100 is refused with the date-error alert, and the button keeps today's date.
		pickBirthday(2100, 1, 1);
		assertEquals("日期错误", awaitAlert());
		assertEquals(today, text(R.id.birthdayBtn));
		// Checks run in this order: name, roll number, incomplete relatives, duplicate phones; row
		// 1 holding only a name is reported as relative 2, counted from 1, while the fully empty
		// row 0 is not reported.
		click(screen, R.id.addBtn);
		assertEquals("请输入姓名", awaitAlert());
		type(screen, R.id.nameEdit, "周小雨");
		type(screen, R.id.schoolNumEdit, "");
		click(screen, R.id.addBtn);
		assertEquals("请输入学号", awaitAlert());
		type(screen, R.id.schoolNumEdit, "6");
		edit(1, R.id.nameEdit).setText("妈妈");
		click(screen, R.id.addBtn);
		assertEquals("亲属2的信息不完整", awaitAlert());
		edit(0, R.id.nameEdit).setText("爸爸");
		edit(0, R.id.phoneEdit).setText("13700000001");
		edit(1, R.id.phoneEdit).setText("13700000001");
		click(screen, R.id.addBtn);
		assertEquals("电话号码重复", awaitAlert());
		// None of the refused submits wrote a student with that name.
		assertEquals(null, student("name", "周小雨"));
	}

	@Test
	public void ownChildTakesTheTeachersMobile() throws Exception {
		// With isAddMyChild true, the first row takes the signed-in MOBILE and cannot be edited.
		open(true, null, true);
		EditText phone = edit(0, R.id.phoneEdit);
		assertEquals(MOBILE, phone.getText().toString());
		assertFalse(phone.isEnabled());
	}

	@Test
	public void studentIsEditedAndContactsAreChangedAndDeleted() throws Exception {
		// Student s1 loads with three rows: a bound row 0, whose phone and relation button are
		// disabled and whose bind mark shows, then another relative, then the student's own
		// contact.
		open(false, "s1", false);
		waitFor(() -> text(R.id.nameEdit).equals("李小明"));
		assertEquals("1", text(R.id.schoolNumEdit));
		assertEquals("2017-03-05", text(R.id.birthdayBtn));
		assertTrue(((CheckBox) screen.findViewById(R.id.sexManCheck)).isChecked());
		assertEquals(View.GONE, screen.findViewById(R.id.addBtn).getVisibility());
		assertEquals(3, ((LinearLayout) screen.findViewById(R.id.guarContactLayout)).getChildCount());
		assertEquals("爸爸", edit(0, R.id.nameEdit).getText().toString());
		assertFalse(edit(0, R.id.phoneEdit).isEnabled());
		assertFalse(((Button) row(0).findViewById(R.id.nameBtn)).isEnabled());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.bindImg).getVisibility());
		assertEquals("妈妈", edit(1, R.id.nameEdit).getText().toString());
		assertEquals(View.GONE, row(1).findViewById(R.id.bindImg).getVisibility());
		assertEquals("亲友", edit(2, R.id.nameEdit).getText().toString()); // the student's own, last
		assertEquals("13900000003", edit(2, R.id.phoneEdit).getText().toString());

		// A row with only its phone filled is refused; once both fields are cleared the row is
		// left out, so one guardian contact (id 101) remains and the own row's phone goes to the
		// student's myself.mobile.
		edit(1, R.id.nameEdit).setText("");
		click(screen, R.id.title_txt_right);
		assertEquals("亲属2的信息不完整", awaitAlert());
		edit(1, R.id.phoneEdit).setText("");
		edit(2, R.id.phoneEdit).setText("13900000009");
		type(screen, R.id.nameEdit, "李晓明");
		click(screen, R.id.title_txt_right);
		assertEquals("保存成功", awaitAlert());
		JSONObject saved = student("id", "s1");
		assertEquals("李晓明", saved.getString("name"));
		JSONArray contacts = saved.getJSONArray("guarContact");
		assertEquals(1, contacts.size());
		assertEquals("101", contacts.getJSONObject(0).getString("id"));
		assertEquals("13900000009", saved.getJSONObject("myself").getString("mobile"));
	}

	@Test
	public void nothingIsSavedWhenTheStudentFailedToLoad() throws Exception {
		// Loading a missing student gives the load-failure alert; a later save must leave no
		// dialog showing once pending tasks drain.
		open(false, "s99", false);
		assertEquals("学生不存在", awaitAlert());
		type(screen, R.id.nameEdit, "李晓明");
		type(screen, R.id.schoolNumEdit, "1");
		click(screen, R.id.title_txt_right);
		drainTasks();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newRowIsAddedOnSave() throws Exception {
		// Student s3 loads with two rows, the second blank; filling it saves a new guardian
		// contact with an id given on save and type 2.
		open(false, "s3", false);
		waitFor(() -> text(R.id.nameEdit).equals("赵一鸣"));
		assertEquals(2, ((LinearLayout) screen.findViewById(R.id.guarContactLayout)).getChildCount());
		assertEquals("", edit(1, R.id.nameEdit).getText().toString());
		chooseRelation(1, 1);
		edit(1, R.id.phoneEdit).setText("13700000005");
		click(screen, R.id.title_txt_right);
		assertEquals("保存成功", awaitAlert());
		JSONObject added = student("id", "s3").getJSONArray("guarContact").getJSONObject(0);
		assertNotNull(added.getString("id"));
		assertEquals(2, added.getIntValue("type"));
		assertEquals("13700000005", added.getString("mobile"));
	}
}
