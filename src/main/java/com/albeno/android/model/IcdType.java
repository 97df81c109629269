/*
 * Supplies resultCode and resultInfo to answers that are mapped whole; ApiManager.post rejects any
 * code but "0", while JsonParser does not check it.
 */
package com.albeno.android.model;

/**
 * Base of every parsed server answer.
 */
public class IcdType {

	private String resultCode;
	private String resultInfo;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}
}
