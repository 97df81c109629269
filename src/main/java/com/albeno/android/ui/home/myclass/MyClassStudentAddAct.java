/*
 * Adds a student to a class, or edits an existing student, together with the guardian contact
 * rows. In add mode it sets today's date as the default birthday and builds two blank contact
 * rows. It then fetches the next student number from the server, and on confirm sends every
 * complete row as a new contact. In edit mode it loads the student's detail and builds one row per
 * loaded contact, with at least two rows; on save it sends only the changed, new and removed
 * contacts. The rows live in familyViewArray, whose positions line up with guarContactList in edit
 * mode and with the popup callback's index, so all three must keep the same order. Each network
 * call runs in its own AsyncTask, which sets the loading state and reports failures through the
 * alert dialog.
 */
package com.albeno.android.ui.home.myclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.albeno.android.R;
import com.albeno.android.dto.MyClassGuarContactDTO;
import com.albeno.android.dto.StudentDetailGuarContactDTO;
import com.albeno.android.dto.StudentDetailInfoDTO;
import com.albeno.android.dto.StudentNextNOMsgDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.CommListPop;
import com.albeno.android.ui.common.CommListPop.CommListPopClickListener;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Handles its own clicks (sex boxes, birthday, add, title bar) and receives the relation chosen in
 * the list popup.
 */
public class MyClassStudentAddAct extends BasicLoadedAct implements
        OnClickListener, CommListPopClickListener {
    /**
     * Intent extra keys shared by actionMyClassStudentAddAct and onCreate; changing a string in
     * only one place loses the value, and the reader falls back to its default.
     */
    private static final String IS_ADD_MY_CHILD = "isAddMyChild";

    private static final String FROM_ADD = "fromAdd";

    private static final String CLASS_ID = "classId";
    private static final String STUDENT_ID = "studentId";

    private LinearLayout mGuarContactLayout;

    /**
     * True selects add mode; false selects edit mode for mStudentId.
     */
    private boolean isFromAdd = false;
    /**
     * In add mode this fills the first contact row's phone with the current user's mobile and
     * locks it.
     */
    private boolean isAddMyChild = false;
    private CheckBox mWomanCheck, mManCheck;

    private Button mAddBtn, mBirthdayBtn;
    private EditText mNameEdit, mSchoolNumEdit;

    private LayoutInflater inflater;
    /**
     * Relation names offered in the popup; their order matches the type codes 1 to 7 used by
     * getGuarContactType8Name and getGuarContactName8Type, so position p stands for code p + 1.
     */
    private String[] relationArray = new String[] { "爸爸", "妈妈", "爷爷", "奶奶",
            "外公", "外婆", "亲友" };

    /**
     * One entry per contact row on screen, in display order; the position is the row number used
     * by validation, by both payload builders and by onCommListPopClick.
     */
    private ArrayList<MyClassGuarContactDTO> familyViewArray = new ArrayList<MyClassGuarContactDTO>();

    private AddStudentTask mAddStudentTask;

    private SaveStudentTask mSaveStudentTask;

    private String mStudentId;
    private String mClassId;

    private GetStudentDetailTask mGetStudentDetailTask;

    private User mUser;

    /**
     * Contacts loaded in edit mode, with the student's own contact appended last; entry i belongs
     * to row i. Stays null in add mode and until loading finishes.
     */
    private ArrayList<StudentDetailGuarContactDTO> guarContactList;

    private StudentDetailInfoDTO mStudentDetailInfoDto;

    private MyAlertDialog alert = new MyAlertDialog(this);

    private NextStudentNOTask mNextStudentNOTask;

    /**
     * Starts this screen and packs the mode flags and ids into the extras that onCreate reads
     * back. For edit mode pass isFromAdd false with the student's id; add mode never sends
     * studentId.
     */
    public static void actionMyClassStudentAddAct(Context context,
            boolean isFromAdd, String classId, String studentId,
            boolean isAddMyChild) {
        Intent intent = new Intent();
        intent.putExtra(FROM_ADD, isFromAdd);
        intent.putExtra(CLASS_ID, classId);
        intent.putExtra(STUDENT_ID, studentId);
        intent.putExtra(IS_ADD_MY_CHILD, isAddMyChild);
        intent.setClass(context, MyClassStudentAddAct.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate() {
        // The current user supplies the id, session and mobile used by the requests, so it is read
        // before any task starts.
        mUser = LoginPreference.getInstance(this).getCurrentUser();
        isFromAdd = getIntent().getBooleanExtra(FROM_ADD, false);
        isAddMyChild = getIntent().getBooleanExtra(IS_ADD_MY_CHILD, false);
        mClassId = getIntent().getStringExtra(CLASS_ID);
        mStudentId = getIntent().getStringExtra(STUDENT_ID);
        this.setContentView(R.layout.myclass_student_add_act);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mTitleBar = (TitleBar) this.findViewById(R.id.title);
        mTitleBar.setOnClickListener(this);

        this.mAddBtn = (Button) this.findViewById(R.id.addBtn);
        mAddBtn.setOnClickListener(this);

        this.mManCheck = (CheckBox) this.findViewById(R.id.sexManCheck);
        mWomanCheck = (CheckBox) this.findViewById(R.id.sexWomanCheck);
        mManCheck.setOnClickListener(this);
        mWomanCheck.setOnClickListener(this);

        this.mBirthdayBtn = (Button) this.findViewById(R.id.birthdayBtn);
        mBirthdayBtn.setOnClickListener(this);

        this.mSchoolNumEdit = (EditText) this.findViewById(R.id.schoolNumEdit);

        // Moves the cursor to the end of the text on each focus change; the move is posted 5 ms
        // later on mHandler, so it runs after the focus change has been handled.
        mSchoolNumEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText edit = (EditText) v;
                MyClassStudentAddAct.this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        edit.setSelection(edit.getText().toString().length());
                    }
                }, 5);

            }
        });

        this.mNameEdit = (EditText) this.findViewById(R.id.nameEdit);

        mNameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 把光标设置到最后
                final EditText edit = (EditText) v;
                MyClassStudentAddAct.this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        edit.setSelection(edit.getText().toString().length());
                    }
                }, 5);
            }
        });

        this.mGuarContactLayout = (LinearLayout) this
                .findViewById(R.id.guarContactLayout);

        // Add mode: the birthday defaults to today, two blank contact rows are built, and the next
        // student number is requested.
        if (isFromAdd) {
            mTitleBar.setTitle("添加学生");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            String str = formatter.format(curDate);
            mBirthdayBtn.setText(str);

            // Row i is labelled with i + 1, and its relation button opens the popup with index i,
            // so the chosen name lands back in row i.
            for (int i = 0; i < 2; i++) {
                View guarContactView = inflater.inflate(
                        R.layout.myclass_student_add_guarcontact_item, null);
                this.mGuarContactLayout.addView(guarContactView);

                TextView nameTxt = (TextView) guarContactView
                        .findViewById(R.id.nameTxt);
                TextView phoneTxt = (TextView) guarContactView
                        .findViewById(R.id.phoneTxt);
                ImageView bindImg = (ImageView) guarContactView
                        .findViewById(R.id.bindImg);
                bindImg.setVisibility(View.GONE);
                nameTxt.setText("亲属" + (i + 1));
                phoneTxt.setText("亲属联系电话" + (i + 1));

                EditText nameEdit = (EditText) guarContactView
                        .findViewById(R.id.nameEdit);
                EditText phoneEdit = (EditText) guarContactView
                        .findViewById(R.id.phoneEdit);

                MyClassGuarContactDTO dto = new MyClassGuarContactDTO();
                dto.setNameEdit(nameEdit);
                dto.setPhoneEdit(phoneEdit);

                // Unlike the other cursor listeners, this one sets the selection at once without
                // posting.
                phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText edit = (EditText) v;
                        edit.setSelection(edit.getText().toString().length());

                    }

                });
                familyViewArray.add(dto);

                Button nameBtn = (Button) guarContactView
                        .findViewById(R.id.nameBtn);
                // Copied into a final local so the click listener captures this row's position,
                // not the loop variable.
                final int index = i;
                nameBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResultListDialog("选择亲属", relationArray, index);
                    }
                });
            }

            // Row 0 is the user's own contact here; disabling the field keeps its phone fixed to
            // the account mobile.
            if (isAddMyChild) {

                EditText familyPhoneTxtField = familyViewArray.get(0)
                        .getPhoneEdit();
                familyPhoneTxtField.setText(mUser.getMobile());
                familyPhoneTxtField.setEnabled(false);
            }
            getNextStudentNO();
        } else {
            // Edit mode hides the add button and uses the title bar's right text for saving; the
            // contact rows are built only after the detail arrives.
            mAddBtn.setVisibility(View.GONE);
            mTitleBar.setRightTxt("保存");
            getStudentDetail();
        }
    }

    private void getNextStudentNO() {
        mNextStudentNOTask = (NextStudentNOTask) new NextStudentNOTask()
                .execute();
    }

    /**
     * Fetches the suggested student number for mClassId and writes it into the number field; on
     * failure it shows the exception message and type that doInBackground stored instead.
     */
    private class NextStudentNOTask extends
            AsyncTask<String, Void, StudentNextNOMsgDTO> {
        private String msg = "";
        private int type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyClassStudentAddAct.this.mHandler
                    .progress(BasicLoadedAct.State.LOADING);
        }

        @Override
        protected StudentNextNOMsgDTO doInBackground(String... params) {
            // Stays null when the call throws, and onPostExecute treats null as failure.
            StudentNextNOMsgDTO dto = null;
            try {

                dto = MyClassStudentAddAct.this
                        .getAppContext()
                        .getApiManager()
                        .studentNextStudentNO(
                                mClassId);

            } catch (MessagingException e) {
                msg = e.getMessage();

                type = e.getExceptionType();

            }
            return dto;
        }

        @Override
        protected void onPostExecute(StudentNextNOMsgDTO result) {
            MyClassStudentAddAct.this.mHandler
                    .progress(BasicLoadedAct.State.LOADED);
            if (result != null) {
                String studentNO = result.getInfo();
                mSchoolNumEdit.setText(studentNO);
            } else {
                alert.alertWithExceptionType("", msg, type, false);
            }
        }

    }

    private void getStudentDetail() {
        mGetStudentDetailTask = (GetStudentDetailTask) new GetStudentDetailTask()
                .execute();
    }

    /**
     * Loads the student's detail, appends the student's own contact to the guardian list, then
     * builds the rows through setDataToView.
     */
    private class GetStudentDetailTask extends
            AsyncTask<String, Void, StudentDetailInfoDTO> {
        private String msg = "";
        private int type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyClassStudentAddAct.this.mHandler
                    .progress(BasicLoadedAct.State.LOADING);
        }

        @Override
        protected StudentDetailInfoDTO doInBackground(String... params) {
            StudentDetailInfoDTO studentDetail = null;
            try {
                studentDetail = MyClassStudentAddAct.this
                        .getAppContext()
                        .getApiManager()
                        .getStudentDetail(
                                mUser.getId(),
                                mUser.getSessionId(), mStudentId);
            } catch (MessagingException e) {
                msg = e.getMessage();

                type = e.getExceptionType();
            }
            return studentDetail;
        }

        @Override
        protected void onPostExecute(StudentDetailInfoDTO result) {
            MyClassStudentAddAct.this.mHandler
                    .progress(BasicLoadedAct.State.LOADED);
            if (result != null) {
                mStudentDetailInfoDto = result;

                guarContactList = result.getGuarContact();
                StudentDetailGuarContactDTO myselfDto = result.getMyself();
                // The own contact becomes the last entry, so it gets the last row and is compared
                // and deleted like any other loaded contact.
                guarContactList.add(myselfDto);

                setDataToView();
            } else {
                alert.alertWithExceptionType("", msg, type, false);
            }
        }

    }

    /**
     * Fills the edit form from mStudentDetailInfoDto and guarContactList. It shows the larger of
     * the loaded count and two: with one loaded contact, row 1 is filled and row 2 stays blank;
     * with three, all three rows are filled.
     */
    private void setDataToView() {

        mSchoolNumEdit.setText(mStudentDetailInfoDto.getStudentRollId());

        // Places the cursor after the loaded number, so typing appends to it.
        mSchoolNumEdit.setSelection(mSchoolNumEdit.getText().toString()
                .length());

        mNameEdit.setText(mStudentDetailInfoDto.getName());

        int size = guarContactList.size();
        int count = size;
        if (count < 2) {
            count = 2; // 小于2条，显示成2条
        }
        for (int i = 0; i < count; i++) {
            View guarContactView = inflater.inflate(
                    R.layout.myclass_student_add_guarcontact_item, null);
            this.mGuarContactLayout.addView(guarContactView);

            TextView nameTxt = (TextView) guarContactView
                    .findViewById(R.id.nameTxt);
            TextView phoneTxt = (TextView) guarContactView
                    .findViewById(R.id.phoneTxt);
            ImageView bindImg = (ImageView) guarContactView
                    .findViewById(R.id.bindImg);
            bindImg.setVisibility(View.GONE);

            nameTxt.setText("亲属" + (i + 1));
            phoneTxt.setText("亲属联系电话" + (i + 1));

            EditText nameEdit = (EditText) guarContactView
                    .findViewById(R.id.nameEdit);
            EditText phoneEdit = (EditText) guarContactView
                    .findViewById(R.id.phoneEdit);

            MyClassGuarContactDTO dto = new MyClassGuarContactDTO();
            dto.setNameEdit(nameEdit);
            dto.setPhoneEdit(phoneEdit);

            phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // 把光标设置到最后
                    final EditText edit = (EditText) v;
                    MyClassStudentAddAct.this.mHandler
                            .postDelayed(new Runnable() {
                                public void run() {
                                    edit.setSelection(edit.getText().toString()
                                            .length());
                                }
                            }, 5);

                }

            });
            familyViewArray.add(dto);

            Button nameBtn = (Button) guarContactView
                    .findViewById(R.id.nameBtn);

            final int index = i;
            nameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResultListDialog("选择亲属", relationArray, index);
                }
            });

            // Only rows that have a loaded contact are filled; extra rows stay blank for new
            // contacts.
            if (i < size) {
                int type = guarContactList.get(i).getType();
                nameEdit.setText(getGuarContactName8Type(type));
                phoneEdit.setText(guarContactList.get(i).getMobile());

                boolean whetherBind = guarContactList.get(i).isWhetherBind();

                // A bound contact has its phone field and relation button disabled and shows the
                // bind icon; getSaveGuarContactInfo also never emits a delete for it.
                if (whetherBind) {
                    nameTxt.setEnabled(false);
                    phoneEdit.setEnabled(false);
                    nameBtn.setEnabled(false);
                    bindImg.setVisibility(View.VISIBLE);
                } else {
                    nameTxt.setEnabled(true);
                    phoneEdit.setEnabled(true);
                    nameBtn.setEnabled(true);
                    bindImg.setVisibility(View.GONE);
                }

            }
        } // end for

        // Sex 0 means female, matching the "0"/"1" sent on add and save; the checked box is made
        // unclickable, so the pair acts like a radio group.
        int sex = mStudentDetailInfoDto.getSex();
        if (sex == 0) {
            mManCheck.setChecked(false);
            mWomanCheck.setChecked(true);
            mManCheck.setClickable(true);
            mWomanCheck.setClickable(false);
        } else {
            mManCheck.setChecked(true);
            mWomanCheck.setChecked(false);
            mManCheck.setClickable(false);
            mWomanCheck.setClickable(true);
        }

        // A missing or empty birthday falls back to today's date.
        String birthday = mStudentDetailInfoDto.getBirthday();
        if (birthday != null && !birthday.equals("")) {
            mBirthdayBtn.setText(birthday);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
            String currDate = df.format(new Date());
            mBirthdayBtn.setText(currDate);
        }
    } // end setDataToView()

    /**
     * Maps a contact type code to its relation name; 7 and any unknown code give the generic
     * relative name. For codes 1 to 7 this is the reverse of getGuarContactType8Name.
     */
    private String getGuarContactName8Type(int type) {
        String contactName = "";
        switch (type) {
        case 1:
            contactName = "爸爸";
            break;
        case 2:
            contactName = "妈妈";
            break;
        case 3:
            contactName = "爷爷";
            break;
        case 4:
            contactName = "奶奶";
            break;
        case 5:
            contactName = "外公";
            break;
        case 6:
            contactName = "外婆";
            break;
        case 7:
            contactName = "亲友";
            break;
        default:
            contactName = "亲友";
        }

        return contactName;
    }

    /**
     * Opens the relation popup for one row; index is handed to CommListPop, and onCommListPopClick
     * uses typeId as that row position.
     */
    private void showResultListDialog(String title, String[] contentName,
            int index) {
        CommListPop listPop = new CommListPop(this, index);
        listPop.setOnListPopClickListener(this);
        listPop.setListPopDataList(contentName);
        listPop.showPopupWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Selecting one sex box clears the other and locks the selected one, so a second tap
        // cannot leave both unchecked.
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

        case R.id.title_img_left:
            this.finish();
            break;
        case R.id.birthdayBtn:
            showEditBirthdayDia();
            break;
        // The add checks run in order: name, number, each row complete, no repeated phone. The
        // first failure shows an alert and stops.
        case R.id.addBtn: {
            if (mNameEdit.getText().toString().equals("")) {
                alert.alert("", "请输入姓名", false);
                return;
            }
            if (mSchoolNumEdit.getText().toString().equals("")) {
                alert.alert("", "请输入学号", false);
                return;
            }

            int complete = checkInfoComplete();
            if (complete != 0) {
                alert.alert("", "亲属" + complete + "的信息不完整", false);
                return;
            }
            if (checkPhoneChongfu()) {
                alert.alert("", "电话号码重复", false);
                return;
            }
            addStudent();

        }
            break;

        // Save runs the same checks as add, then sends only the differences.
        case R.id.title_txt_right:
            // Nothing is saved until the student's detail and its contacts have been loaded.
            if (guarContactList == null) {
                return;
            }
            if (mNameEdit.getText().toString().equals("")) {
                alert.alert("", "请输入姓名", false);
                return;
            }
            if (mSchoolNumEdit.getText().toString().equals("")) {
                alert.alert("", "请输入学号", false);
                return;
            }

            int complete = checkInfoComplete();
            if (complete != 0) {
                alert.alert("", "亲属" + complete + "的信息不完整", false);
                return;
            }
            if (checkPhoneChongfu()) {
                alert.alert("", "电话号码重复", false);
                return;
            }
            saveStudent();
            break;
        }
    }

    /**
     * Returns true when any non-empty phone appears in two or more rows. Each row is compared with
     * every row, itself included, so a count of 2 means another row matches: for phones "138", "",
     * "138", row 0 reaches 2. Blank phones never count.
     */
    private boolean checkPhoneChongfu() {
        boolean chongfu = false;
        for (int i = 0; i < familyViewArray.size(); i++) {
            EditText familyPhoneTxtField = familyViewArray.get(i)
                    .getPhoneEdit();
            String familyPhone = familyPhoneTxtField.getText().toString();
            int chongfuPhoneCount = 0;
            for (int j = 0; j < familyViewArray.size(); j++) {
                EditText phoneTxtField = familyViewArray.get(j).getPhoneEdit();
                String phone = phoneTxtField.getText().toString();

                if (!familyPhone.equals("") && !phone.equals("")) {
                    if (familyPhone.equals(phone)) {
                        chongfuPhoneCount++;
                        if (chongfuPhoneCount >= 2) {
                            chongfu = true;
                            break;
                        }
                    }
                }
            }
        }
        return chongfu;
    }

    /**
     * Returns the 1-based number of the first row with exactly one of name and phone filled, or 0
     * when every row is either full or fully blank. If the second row has a name but no phone, the
     * result is 2 and the alert names relative 2.
     */
    private int checkInfoComplete() {
        int complete = 0;
        for (int i = 0; i < familyViewArray.size(); i++) {
            EditText familyNameTxtField = familyViewArray.get(i).getNameEdit();
            EditText familyPhoneTxtField = familyViewArray.get(i)
                    .getPhoneEdit();

            String familyName = familyNameTxtField.getText().toString();
            String familyPhone = familyPhoneTxtField.getText().toString();
            if ((!familyName.equals("") && familyPhone.equals(""))
                    || (familyName.equals("") && !familyPhone.equals(""))) {
                complete = i + 1;
                break;
            }
        }
        return complete;
    }

    /**
     * The task reference is kept so onDestroy can cancel it.
     */
    private void saveStudent() {
        mSaveStudentTask = (SaveStudentTask) new SaveStudentTask().execute();
    }

    /**
     * The task reference is kept so onDestroy can cancel it.
     */
    private void addStudent() {
        mAddStudentTask = (AddStudentTask) new AddStudentTask().execute();
    }

    /**
     * Sends the edited student with the diff from getSaveGuarContactInfo; returns 1 on success and
     * -1 when the API throws, and onPostExecute shows the matching alert.
     */
    private class SaveStudentTask extends AsyncTask<String, Void, Integer> {
        private String msg = "";
        private int type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyClassStudentAddAct.this.mHandler.progress(State.LOADING);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The woman box decides the sex code: checked sends "0", otherwise "1".
                getAppContext().getApiManager().saveStudent(

                        mUser.getId(), mUser.getSessionId(), mStudentId, mNameEdit
                        .getText().toString(), mSchoolNumEdit
                        .getText().toString(), mBirthdayBtn.getText()
                        .toString(), mClassId,
                        mWomanCheck.isChecked() ? "0" : "1",
                        getSaveGuarContactInfo());

                return 1;
            } catch (MessagingException e) {
                msg = e.getMessage();

                type = e.getExceptionType();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            MyClassStudentAddAct.this.mHandler.progress(State.LOADED);
            if (result == 1) {
                alert.alert("", "保存成功", true);
            } else {
                alert.alertWithExceptionType("", msg, type, false);
            }
        }
    }

    /**
     * Creates the student with every complete row as a new contact, using the same 1/-1 result
     * convention as SaveStudentTask.
     */
    private class AddStudentTask extends AsyncTask<String, Void, Integer> {
        private String msg = "";
        private int type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyClassStudentAddAct.this.mHandler.progress(State.LOADING);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                getAppContext().getApiManager().addStudent(true,
                        mUser.getId(), mUser.getSessionId(), mNameEdit
                        .getText().toString(), mSchoolNumEdit
                        .getText().toString(), mBirthdayBtn.getText()
                        .toString(), mClassId,
                        mWomanCheck.isChecked() ? "0" : "1",
                        getAddGuarContactInfo());

                return 1;
            } catch (MessagingException e) {
                msg = e.getMessage();

                type = e.getExceptionType();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            MyClassStudentAddAct.this.mHandler.progress(State.LOADED);
            if (result == 1) {
                alert.alert("", "添加成功", true);
            } else {
                alert.alertWithExceptionType("", msg, type, false);
            }
        }
    }

    /**
     * Builds the contact changes for save. The first pass walks each row with both fields filled
     * and asks getOperTypeAndContactIdAndContactType for an edit, an add or nothing. The second
     * pass walks the loaded contacts and emits a delete with the contact id for each one whose row
     * name is now blank and which is not bound.
     */
    private JSONArray getSaveGuarContactInfo() {
        JSONArray guarContact = new JSONArray();
        // 增加监护人, 1：增加
        // 删除监护人, 3: 删除
        // 编辑监护人 , 2：编辑

        for (int i = 0; i < familyViewArray.size(); i++) {
            EditText familyNameTxtField = familyViewArray.get(i).getNameEdit();
            EditText familyPhoneTxtField = familyViewArray.get(i)
                    .getPhoneEdit();
            String familyName = familyNameTxtField.getText().toString();
            String familyPhone = familyPhoneTxtField.getText().toString();
            // Rows with a blank field are skipped here; a half-filled row never gets this far
            // because checkInfoComplete blocks the save.
            if (!familyName.equals("") && !familyPhone.equals("")) {
                JSONObject dic = getOperTypeAndContactIdAndContactType(
                        familyName, familyPhone, i + 1);

                if (dic != null) {
                    JSONObject contactDic = new JSONObject();

                    int operType = dic.getIntValue("operType");
                    int contactType = dic.getIntValue("contactType");
                    String mobile = familyPhoneTxtField.getText().toString();
                    contactDic.put("operType", operType);
                    contactDic.put("type", contactType);
                    contactDic.put("mobile", mobile);
                    // Only edits carry the existing contact id, read back from the helper's
                    // contactId entry.
                    if (operType != 1) { // 不是增加是编辑
                        contactDic.put("id", dic.getIntValue("contactId"));
                    }
                    guarContact.add(contactDic);
                }
            }
        }

        // 寻找需要删除的
        for (int i = 0; i < guarContactList.size(); i++) {
            // Row i exists for every loaded contact i because setDataToView built at least as many
            // rows as there are loaded contacts. A row cleared of both name and phone was skipped
            // by the first pass, so it produces only this delete.
            EditText familyNameTxtField = familyViewArray.get(i).getNameEdit();

            if (familyNameTxtField.getText().toString().equals("")) {
                boolean whetherBind = guarContactList.get(i).isWhetherBind(); // 是否绑定，如果绑定了，则不能删除
                if (!whetherBind) {
                    String contactId = guarContactList.get(i).getId();
                    JSONObject dic = new JSONObject();
                    dic.put("operType", 3);
                    dic.put("id", contactId);
                    guarContact.add(dic);
                }

            }
        }

        return guarContact;
    }

    /**
     * Add-mode payload: each row with both fields filled becomes an add (operType 1) with its
     * relation code and phone; blank rows are dropped.
     */
    private JSONArray getAddGuarContactInfo() {
        JSONArray guarContact = new JSONArray();
        for (int i = 0; i < familyViewArray.size(); i++) {
            EditText familyNameTxtField = familyViewArray.get(i).getNameEdit();
            EditText familyPhoneTxtField = familyViewArray.get(i)
                    .getPhoneEdit();
            String familyName = familyNameTxtField.getText().toString();
            String familyPhone = familyPhoneTxtField.getText().toString();
            if (!familyName.equals("") && !familyPhone.equals("")) {
                JSONObject json = new JSONObject();
                int currentContactType = getGuarContactType8Name(familyName);
                json.put("operType", 1);
                json.put("type", currentContactType);
                json.put("mobile", familyPhone);
                guarContact.add(json);
            }
        }

        return guarContact;
    }

    /**
     * index is the 1-based row number, so index <= size means a loaded contact sits at index - 1.
     * Such a row returns null when type and mobile are unchanged, and otherwise an edit with that
     * contact's id. Rows past the list return an add: with two loaded contacts, row 3 is always an
     * add.
     */
    private JSONObject getOperTypeAndContactIdAndContactType(
            String contactName, String contactMobile, int index) {
        JSONObject dic = null;
        int currentContactType = getGuarContactType8Name(contactName);
        int size = guarContactList.size();
        if (index <= size) {

            int type = guarContactList.get((index - 1)).getType();
            String mobile = guarContactList.get((index - 1)).getMobile();

            if (type == currentContactType && contactMobile.equals(mobile)) {
                // 未修改，无需提交
            } else {
                String contactId = guarContactList.get((index - 1)).getId();
                // 编辑
                dic = new JSONObject();
                dic.put("operType", 2);
                dic.put("contactId", contactId);
                dic.put("contactType", currentContactType);
            }
        } else {
            // 新增的
            dic = new JSONObject();
            dic.put("operType", 1);
            dic.put("contactType", currentContactType);
        }
        return dic;
    }

    /**
     * Maps a relation name to its code; any name outside the six listed, including text typed by
     * hand, becomes 7.
     */
    private int getGuarContactType8Name(String name) {
        int type;
        if (name.equals("爸爸")) {
            type = 1;
        } else if (name.equals("妈妈")) {
            type = 2;
        } else if (name.equals("爷爷")) {
            type = 3;
        } else if (name.equals("奶奶")) {
            type = 4;
        } else if (name.equals("外公")) {
            type = 5;
        } else if (name.equals("外婆")) {
            type = 6;
        } else {
            type = 7;
        }

        return type;
    }

    /**
     * 编辑生日
     */
    private void showEditBirthdayDia() {
        // Builds a non-cancelable birthday dialog from alert_edit_birthday, with a date picker and
        // OK and cancel controls; the layout is set as the window content after show.
        final AlertDialog birthdayAlert = new AlertDialog.Builder(this).create();
        birthdayAlert.setView(getLayoutInflater().inflate(
                R.layout.alert_edit_birthday, null));
        birthdayAlert.show();
        birthdayAlert.setCancelable(false); // 用户不能选择取消
        birthdayAlert.getWindow().setContentView(R.layout.alert_edit_birthday);
        birthdayAlert.getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        TextView alertTxt = (TextView) birthdayAlert.getWindow().findViewById(
                R.id.tx_alert_title);
        alertTxt.setText("修改生日");

        final DatePicker datePicker = (DatePicker) birthdayAlert.getWindow()
                .findViewById(R.id.datePicker);
        TextView sureBtn = (TextView) birthdayAlert.getWindow().findViewById(
                R.id.tx_alert_btn_ok);
        sureBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker.clearFocus();
                birthdayAlert.dismiss();

                String year = String.valueOf(datePicker.getYear());
                // DatePicker months are zero-based, hence the + 1. The parts are not zero-padded,
                // so this text can differ from the yyyy-MM-dd default: month 3 gives "-3-" rather
                // than "-03-".
                String month = String.valueOf(datePicker.getMonth() + 1);
                String day = String.valueOf(datePicker.getDayOfMonth());
                String date = year + "-" + month + "-" + day;

                // A future date is rejected, and the button keeps its previous text.
                if (isBirthDayLegal(date)) {
                    mBirthdayBtn.setText(date);
                } else {
                    alert.alert("", "日期错误", false);
                }

            }
        });

        TextView cancelBtn = (TextView) birthdayAlert.getWindow()
                .findViewById(R.id.tx_alert_btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                birthdayAlert.dismiss();
            }
        });
    }

    /**
     * Returns false only for a date after today, comparing year, then month, then day as integers.
     * Splitting on "-" and parsing each part makes padded and unpadded parts compare the same. A
     * date with today's year and month but a day one higher is rejected; today itself passes.
     */
    private boolean isBirthDayLegal(String selectData) {
        boolean flag = true;
        GregorianCalendar g = new GregorianCalendar();
        String curryear = String.valueOf(g.get(Calendar.YEAR));
        String currmonth = String.valueOf(g.get(Calendar.MONTH) + 1);
        String currday = String.valueOf(g.get(Calendar.DATE));
        String[] ary = selectData.split("\\-");
        if (Integer.parseInt(ary[0]) < Integer.parseInt(curryear)) {
            flag = true;
        } else if (Integer.parseInt(ary[0]) == Integer.parseInt(curryear)) {
            if (Integer.parseInt(ary[1]) < Integer.parseInt(currmonth)) {
                flag = true;
            } else if (Integer.parseInt(ary[1]) == Integer.parseInt(currmonth)) {
                if (Integer.parseInt(ary[2]) <= Integer.parseInt(currday)) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Cancels all four tasks when the screen is destroyed; the fields for tasks this mode never
     * started are still null when passed to cancelAsyncTask.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAsyncTask(mAddStudentTask);
        cancelAsyncTask(mGetStudentDetailTask);
        cancelAsyncTask(mSaveStudentTask);
        cancelAsyncTask(mNextStudentNOTask);
    }

    @Override
    public void onCommListPopClick(int itemPosition, int typeId, String data) {
        EditText nameEdit = familyViewArray.get(typeId).getNameEdit();
        nameEdit.setText(data);
    }

}
