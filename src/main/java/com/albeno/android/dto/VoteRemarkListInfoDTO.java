package com.albeno.android.dto;

/**
 * A remark given with a vote.
 */
public class VoteRemarkListInfoDTO {

	private String remark;

	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
}
