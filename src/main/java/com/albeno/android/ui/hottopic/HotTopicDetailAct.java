/*
 * Shows a topic on the shared detail screen but loads it through topicDetail. The result is a
 * TopicThreadListInfoDTO, so bindDetail is replaced completely and never calls the base version.
 * Every image id becomes a sized TopicImg URL. The first one fills the shared picture view, and
 * the rest are added as new ImageViews in morePicLayout. Because the base bind is skipped, the
 * collect text keeps the state from the launch extra.
 */
package com.albeno.android.ui.hottopic;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.albeno.android.R;

import com.albeno.android.dto.TopicThreadListInfoDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.ui.home.DynamicDetailAct;
import com.albeno.android.util.Config;

import java.util.ArrayList;

/**
 * 话题详情: the topic's sender, time, title, text and pictures.
 */
public class HotTopicDetailAct extends DynamicDetailAct {

	public static void actionHotTopicDetailAct(Context context, String id, boolean isCollect) {
		// Topics have no student, so studentId goes in the Intent as null.
		start(context, HotTopicDetailAct.class, id, null, isCollect);
	}

	@Override
	protected Object fetchDetail() throws MessagingException {
		return getAppContext().getApiManager().topicDetail(mUser.getId(), mUser.getSessionId(), mId);
	}

	@Override
	protected void bindDetail(Object detail) {
		// This cast matches fetchDetail in this class.
		TopicThreadListInfoDTO topic = (TopicThreadListInfoDTO) detail;
		ArrayList<String> urls = new ArrayList<String>();
		for (String imgId : topic.getImages()) {
			urls.add(Config.Uri.BASE_URIS[Config.VERSION] + "/dynamic/img/getSizedImg/TopicImg.do?guid=" + imgId
					+ "&width=" + screenWidth + "&fillWhite=false");
		}
		// With no images the URL is null, so showDetail hides the main picture.
		showDetail(topic.getPersonName(), topic.getSentTime(), topic.getTitle(), topic.getText(),
				urls.isEmpty() ? null : urls.get(0));
		// The topic's other pictures go below the first.
		LinearLayout morePics = (LinearLayout) findViewById(R.id.morePicLayout);
		// Old views are cleared so that binding again does not stack a second set of pictures.
		morePics.removeAllViews();
		// The loop starts at 1 because the first URL is already shown in the main picture view.
		for (int i = 1; i < urls.size(); i++) {
			ImageView view = new ImageView(this);
			view.setAdjustViewBounds(true);
			morePics.addView(view);
			loadPicture(urls.get(i), view);
		}
	}
}
