package com.albeno.android.ui.hottopic;

import android.content.Context;

import com.albeno.android.dto.TopicThreadListInfoDTO;
import com.albeno.android.error.MessagingException;
import com.albeno.android.ui.home.DynamicDetailAct;
import com.albeno.android.util.Config;

/**
 * 话题详情: the topic's title, text and pictures.
 */
public class HotTopicDetailAct extends DynamicDetailAct {

	public static void actionHotTopicDetailAct(Context context, String id, boolean isCollect) {
		start(context, HotTopicDetailAct.class, id, null, isCollect);
	}

	@Override
	protected Object fetchDetail() throws MessagingException {
		return getAppContext().getApiManager().topicDetail(mUser.getId(), mUser.getSessionId(), mId);
	}

	@Override
	protected void bindDetail(Object detail) {
		TopicThreadListInfoDTO topic = (TopicThreadListInfoDTO) detail;
		String picUrl = topic.getImages().isEmpty() ? null : Config.Uri.BASE_URIS[Config.VERSION]
				+ "/dynamic/img/getSizedImg/TopicImg.do?guid=" + topic.getImages().get(0) + "&width=" + screenWidth
				+ "&fillWhite=false";
		showDetail(topic.getPersonName(), topic.getSentTime(), topic.getTitle(), topic.getText(), picUrl);
	}
}
