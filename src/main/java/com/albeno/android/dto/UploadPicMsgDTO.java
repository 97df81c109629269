package com.albeno.android.dto;

import com.albeno.android.model.IcdType;

/**
 * Answer to a head image or certificate upload: info is the new image id.
 */
public class UploadPicMsgDTO extends IcdType {

	private String info;

	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
}
