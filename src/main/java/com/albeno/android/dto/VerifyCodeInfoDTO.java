package com.albeno.android.dto;

/**
 * Answer to a verification code request: the mobile the code was sent to.
 */
public class VerifyCodeInfoDTO {

	private String mobile;

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
}
