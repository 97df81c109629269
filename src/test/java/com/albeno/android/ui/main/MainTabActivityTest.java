package com.albeno.android.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.albeno.android.R;
import com.albeno.android.ui.message.MessageAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Test
	public void startsWithTheMessagesTab() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MessageAct);
		MessageAct messages = (MessageAct) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, messages.findViewById(R.id.noLoginLayout).getVisibility());
		messages.findViewById(R.id.menuBtn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.slidingMenu).getVisibility());
		messages.findViewById(R.id.menuBtn).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.slidingMenu).getVisibility());
	}
}
