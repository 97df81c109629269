/*
 * Holds one row of a topicList or topicColList answer, mapped by fastjson through the setters.
 */
package com.albeno.android.dto;

import java.util.ArrayList;

/**
 * One topic in a topic list; images are the image ids.
 */
public class TopicListInfoDTO {

	private String id;
	private String title;
	private String text;
	/**
	 * partCount is text, so any arithmetic on it needs a parse first.
	 */
	private String partCount;
	/**
	 * Starts empty, so a row without images gives an empty list, not null.
	 */
	private ArrayList<String> images = new ArrayList<String>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getPartCount() { return partCount; }
	public void setPartCount(String partCount) { this.partCount = partCount; }
	public ArrayList<String> getImages() { return images; }
	public void setImages(ArrayList<String> images) { this.images = images; }
}
