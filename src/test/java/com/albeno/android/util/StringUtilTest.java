/*
 * Pins StringUtil's validators by their edges: mobiles must be exactly eleven digits beginning
 * with 1, and passwords six to sixteen letters or digits.
 */
package com.albeno.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void mobileIsElevenDigitsStartingWithOne() {
		assertTrue(StringUtil.isMobilePhone("13800138000"));
		// Ten and twelve digits sit just either side of the required eleven.
		assertFalse(StringUtil.isMobilePhone("1380013800"));
		assertFalse(StringUtil.isMobilePhone("138001380001"));
		assertFalse(StringUtil.isMobilePhone("23800138000"));
		assertFalse(StringUtil.isMobilePhone("1380013800a"));
	}

	@Test
	public void passwordIsSixToSixteenLettersOrDigits() {
		assertTrue(StringUtil.isPswLegal("abc123"));
		assertTrue(StringUtil.isPswLegal("abcdefgh12345678"));
		// Five and seventeen characters fall just outside the 6–16 range, and a space fails even
		// within it.
		assertFalse(StringUtil.isPswLegal("abc12"));
		assertFalse(StringUtil.isPswLegal("abcdefgh123456789"));
		assertFalse(StringUtil.isPswLegal("abc 123"));
	}
}
