/*
 * Holds the info object of the topicDetail answer, mapped by fastjson through the setters.
 */
package com.albeno.android.dto;

import java.util.ArrayList;

/**
 * A topic's detail; images are the image ids.
 */
public class TopicThreadListInfoDTO {

	private String title;
	private String text;
	private String personName;
	/**
	 * sentTime stays the server's text; nothing here parses it.
	 */
	private String sentTime;
	/**
	 * Starts empty, so a topic without images gives an empty list, not null.
	 */
	private ArrayList<String> images = new ArrayList<String>();

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getPersonName() { return personName; }
	public void setPersonName(String personName) { this.personName = personName; }
	public String getSentTime() { return sentTime; }
	public void setSentTime(String sentTime) { this.sentTime = sentTime; }
	public ArrayList<String> getImages() { return images; }
	public void setImages(ArrayList<String> images) { this.images = images; }
}
