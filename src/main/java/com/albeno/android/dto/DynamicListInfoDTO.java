/*
 * Carries one row of a dynamic list answer, or the info object of dynamicDetail, filled by
 * fastjson through the setters; fields the answer lacks stay null, or false for the booleans.
 */
package com.albeno.android.dto;

import com.alibaba.fastjson.JSONArray;

/**
 * One message (notice, score, award, homework, vote or topic) in a list or as a detail.
 */
public class DynamicListInfoDTO {

	/**
	 * id and studentId match the parameters that dynamicDetail, dynamicPart and vote send to name
	 * a message.
	 */
	private String id;
	private String type;
	private String studentId;
	/**
	 * collect, voted and whetherDiscuss are primitives, so a missing key reads as false rather
	 * than null.
	 */
	private boolean collect;
	private boolean voted;
	private boolean whetherDiscuss;
	/**
	 * status is text, so it has to be compared as a String.
	 */
	private String status;
	private String personName;
	private String clazzName;
	private String name;
	private String title;
	private String text;
	private String imgPath;
	private String imgURL;
	/**
	 * Unlike the topic DTOs, images is a raw JSONArray with no default, so it is null when the
	 * answer has none.
	 */
	private JSONArray images;
	/**
	 * dontReceiptNum and the two counts below are text, so any arithmetic on them needs a parse
	 * first.
	 */
	private String dontReceiptNum;
	private String unvotePersons;
	/**
	 * sentTime stays the text the server wrote; nothing here parses it.
	 */
	private String sentTime;
	private String recipients;
	private String supportCount;
	private String opposeCount;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getStudentId() { return studentId; }
	public void setStudentId(String studentId) { this.studentId = studentId; }
	public boolean isCollect() { return collect; }
	public void setCollect(boolean collect) { this.collect = collect; }
	public boolean isVoted() { return voted; }
	public void setVoted(boolean voted) { this.voted = voted; }
	public boolean isWhetherDiscuss() { return whetherDiscuss; }
	public void setWhetherDiscuss(boolean whetherDiscuss) { this.whetherDiscuss = whetherDiscuss; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getPersonName() { return personName; }
	public void setPersonName(String personName) { this.personName = personName; }
	public String getClazzName() { return clazzName; }
	public void setClazzName(String clazzName) { this.clazzName = clazzName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getImgPath() { return imgPath; }
	public void setImgPath(String imgPath) { this.imgPath = imgPath; }
	public String getImgURL() { return imgURL; }
	public void setImgURL(String imgURL) { this.imgURL = imgURL; }
	public JSONArray getImages() { return images; }
	public void setImages(JSONArray images) { this.images = images; }
	public String getDontReceiptNum() { return dontReceiptNum; }
	public void setDontReceiptNum(String dontReceiptNum) { this.dontReceiptNum = dontReceiptNum; }
	public String getUnvotePersons() { return unvotePersons; }
	public void setUnvotePersons(String unvotePersons) { this.unvotePersons = unvotePersons; }
	public String getSentTime() { return sentTime; }
	public void setSentTime(String sentTime) { this.sentTime = sentTime; }
	public String getRecipients() { return recipients; }
	public void setRecipients(String recipients) { this.recipients = recipients; }
	public String getSupportCount() { return supportCount; }
	public void setSupportCount(String supportCount) { this.supportCount = supportCount; }
	public String getOpposeCount() { return opposeCount; }
	public void setOpposeCount(String opposeCount) { this.opposeCount = opposeCount; }
}
