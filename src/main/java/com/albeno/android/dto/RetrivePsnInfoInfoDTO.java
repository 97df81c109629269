/*
 * Holds the info object of the retrivePsnInfo answer, mapped by fastjson through the setters;
 * every field is a String and stays null when the server leaves it out.
 */
package com.albeno.android.dto;

/**
 * The user's profile as the server keeps it; sex is "男" or "女".
 */
public class RetrivePsnInfoInfoDTO {

	private String name;
	/**
	 * sex is text here, while infoSave takes sex as an int, so saving an edited profile needs a
	 * conversion between the two.
	 */
	private String sex;
	private String email;
	private String weixin;
	private String accountStatus;
	private String brief;
	private String certificate;
	private String cityId;
	private String imgPath;
	/**
	 * updPhone and updLoginId change mobile and loginId on the server but return nothing, so a
	 * copy held here keeps the old values until retrivePsnInfo runs again.
	 */
	private String mobile;
	private String loginId;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getWeixin() { return weixin; }
	public void setWeixin(String weixin) { this.weixin = weixin; }
	public String getAccountStatus() { return accountStatus; }
	public void setAccountStatus(String accountStatus) { this.accountStatus = accountStatus; }
	public String getBrief() { return brief; }
	public void setBrief(String brief) { this.brief = brief; }
	public String getCertificate() { return certificate; }
	public void setCertificate(String certificate) { this.certificate = certificate; }
	public String getCityId() { return cityId; }
	public void setCityId(String cityId) { this.cityId = cityId; }
	public String getImgPath() { return imgPath; }
	public void setImgPath(String imgPath) { this.imgPath = imgPath; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getLoginId() { return loginId; }
	public void setLoginId(String loginId) { this.loginId = loginId; }
}
