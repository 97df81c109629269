/*
 * Carries one row of the dynamicReplyList answer, mapped by fastjson through the setters, with the
 * answered reply nested as a parent object.
 */
package com.albeno.android.dto;

/**
 * One reply to a message; parentReply is the reply it answers, if any.
 */
public class DynamicReplyListInfoDTO {

	private String id;
	private String callName;
	/**
	 * sysDatetime stays the server's text; nothing here parses it.
	 */
	private String sysDatetime;
	private String text;
	/**
	 * It has no default, so it is null when the row has no parentReply object.
	 */
	private DynamicREplyListParentDTO parentReply;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCallName() { return callName; }
	public void setCallName(String callName) { this.callName = callName; }
	public String getSysDatetime() { return sysDatetime; }
	public void setSysDatetime(String sysDatetime) { this.sysDatetime = sysDatetime; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public DynamicREplyListParentDTO getParentReply() { return parentReply; }
	public void setParentReply(DynamicREplyListParentDTO parentReply) { this.parentReply = parentReply; }
}
