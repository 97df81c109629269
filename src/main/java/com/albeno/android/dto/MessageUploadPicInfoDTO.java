/*
 * Holds the guid from the info object of a topic picture upload answer.
 */
package com.albeno.android.dto;

public class MessageUploadPicInfoDTO {

	private String guid;

	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
}
