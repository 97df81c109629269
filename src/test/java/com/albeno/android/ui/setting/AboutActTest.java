/*
 * Checks the about screen's version and contact lines, and that its terms row opens a screen whose
 * text includes the clause string. allText walks the view tree depth first and joins every
 * TextView's text. The check therefore does not depend on which view holds the terms.
 */
package com.albeno.android.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.host.AppTestBase;

import org.junit.Test;

public class AboutActTest extends AppTestBase {

	@Test
	public void aboutShowsVersionContactsAndTheTerms() throws Exception {
		AboutAct about = start(AboutAct.class);
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.versionTxt)).getText().toString());
		assertEquals("客服QQ：10000000", ((TextView) about.findViewById(R.id.qqTxt)).getText().toString());
		assertEquals("客服邮箱：service@support.example", ((TextView) about.findViewById(R.id.emailTxt)).getText().toString());
		click(about, R.id.clauseLayout);
		ClauseAct clause = open(nextStarted());
		assertTrue(allText(clause.getWindow().getDecorView()).contains(clause.getString(R.string.clause)));
	}

	/**
	 * Children of a ViewGroup are visited in index order and their text is appended in that order;
	 * a view that is neither kind adds nothing.
	 */
	private static String allText(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView) {
			text.append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(allText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
