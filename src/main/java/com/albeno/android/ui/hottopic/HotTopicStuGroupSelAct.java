/*
 * Lets a teacher pick who can see a topic. onCreate starts GetGroupTask, which loads the user's
 * classes. When it finishes, mGroups always starts with a platform-wide entry, followed by any
 * classes returned. The list's adapter is built from the names in the same order, so a tapped
 * position indexes mGroups directly. The chosen entry is returned to the caller started with
 * actionStuGroupSelAct, and the back image closes the screen without a result.
 */
package com.albeno.android.ui.hottopic;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.albeno.android.R;
import com.albeno.android.dto.StuGroupResultDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.ui.basic.BasicLoadedAct;
import com.albeno.android.ui.common.MyAlertDialog;
import com.albeno.android.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Who can see a topic: the whole platform or one of the teacher's classes. Returns RESULT_OK with
 * the choice as extra RESULT_MSG.
 */
public class HotTopicStuGroupSelAct extends BasicLoadedAct implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private ArrayList<StuGroupResultDTO> mGroups = new ArrayList<StuGroupResultDTO>();
	private User mUser;
	private GetGroupTask mGetGroupTask;
	private MyAlertDialog alert = new MyAlertDialog(this);

	/**
	 * Request code 100 is what the calling activity sees in onActivityResult.
	 */
	public static void actionStuGroupSelAct(Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, HotTopicStuGroupSelAct.class);
		activity.startActivityForResult(intent, 100);
	}

	@Override
	protected void onCreate() {
		mUser = LoginPreference.getInstance(this).getCurrentUser();
		setContentView(R.layout.hot_topic_stu_group_sel_act);
		mTitleBar = (TitleBar) findViewById(R.id.title);
		mTitleBar.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.groupList);
		mListView.setOnItemClickListener(this);
		mGetGroupTask = (GetGroupTask) new GetGroupTask().execute();
	}

	@Override
	public void onClick(View v) {
		// Only the back image is handled, because the title bar here sets no left or right text.
		if (v.getId() == R.id.title_img_left) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The position maps straight to mGroups because the list has no header rows and the
		// adapter's names follow mGroups in order.
		intent.putExtra("RESULT_MSG", mGroups.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAsyncTask(mGetGroupTask);
	}

	private class GetGroupTask extends AsyncTask<String, Void, List<StuGroupResultDTO>> {
		private String msg = "";
		private int type;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.progress(State.LOADING);
		}

		@Override
		protected List<StuGroupResultDTO> doInBackground(String... params) {
			try {
				return getAppContext().getApiManager().stuGroupList(mUser.getId(), mUser.getSessionId());
			} catch (MessagingException e) {
				msg = e.getMessage();
				type = e.getExceptionType();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<StuGroupResultDTO> result) {
			mHandler.progress(State.LOADED);
			// The platform-wide entry is built on every run, even when loading fails, so there is
			// always one choice.
			StuGroupResultDTO all = new StuGroupResultDTO();
			all.setClassName("全平台用户");
			all.setWhetherAll(true);
			// Clearing first keeps a repeated run from doubling the entries.
			mGroups.clear();
			mGroups.add(all);
			if (result != null) {
				mGroups.addAll(result);
			} else {
				// A failure alert does not close the screen, and the list still offers the
				// platform-wide entry.
				alert.alertWithExceptionType("", msg, type, false);
			}
			// Names are collected in mGroups order, so row i shows group i.
			ArrayList<String> names = new ArrayList<String>();
			for (StuGroupResultDTO group : mGroups) {
				names.add(group.getClassName());
			}
			mListView.setAdapter(new ArrayAdapter<String>(HotTopicStuGroupSelAct.this,
					android.R.layout.simple_list_item_1, names));
		}
	}
}
