package com.albeno.android.dto;

import com.albeno.android.model.IcdType;

/**
 * Answer to a topic picture upload: info holds the new image's guid.
 */
public class MessageUploadPicMsgDTO extends IcdType {

	private MessageUploadPicInfoDTO info;

	public MessageUploadPicInfoDTO getInfo() { return info; }
	public void setInfo(MessageUploadPicInfoDTO info) { this.info = info; }
}
