package com.albeno.android.dto;

/**
 * One contact of a student: type 1-7 is the relation, a bound contact has an account.
 */
public class StudentDetailGuarContactDTO {

	private String id;
	private int type;
	private String mobile;
	private boolean whetherBind;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public boolean isWhetherBind() { return whetherBind; }
	public void setWhetherBind(boolean whetherBind) { this.whetherBind = whetherBind; }
}
