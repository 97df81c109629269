package com.albeno.android.dto;

/**
 * Counts of the user's own and collected topics, as text.
 */
public class TopicMyIndexInfoDTO {

	private String myTopic;
	private String myCollect;

	public String getMyTopic() { return myTopic; }
	public void setMyTopic(String myTopic) { this.myTopic = myTopic; }
	public String getMyCollect() { return myCollect; }
	public void setMyCollect(String myCollect) { this.myCollect = myCollect; }
}
