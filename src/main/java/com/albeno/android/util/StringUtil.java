package com.albeno.android.util;

public class StringUtil {

	/**
	 * An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits.
	 */
	public static boolean isMobilePhone(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/**
	 * A password of 6 to 16 letters or digits.
	 */
	public static boolean isPswLegal(String psw) {
		return psw != null && psw.matches("[A-Za-z0-9]{6,16}");
	}
}
