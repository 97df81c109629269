/*
 * Holds the caller name and text of the reply being answered, filled by fastjson as the
 * parentReply of a DynamicReplyListInfoDTO.
 */
package com.albeno.android.dto;

/**
 * The reply that another reply answers.
 */
public class DynamicREplyListParentDTO {

	private String callName;
	private String text;

	public String getCallName() { return callName; }
	public void setCallName(String callName) { this.callName = callName; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
