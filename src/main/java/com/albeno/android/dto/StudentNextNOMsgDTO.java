package com.albeno.android.dto;

import com.albeno.android.model.IcdType;

/**
 * Answer with a class's next free roll number.
 */
public class StudentNextNOMsgDTO extends IcdType {

	private String info;

	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
}
