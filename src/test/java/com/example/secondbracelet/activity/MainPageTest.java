/*
 * Signs in, opens MainPage and clicks the map, chat and more buttons in turn, checking each
 * started screen by class name.
 */
package com.example.secondbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.renletor.kidproject.R;
import com.renletor.kidproject.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@Test
	public void itsButtonsLeadToTheMapTheChatAndTheMoreScreens() throws Exception {
		StandIn.signIn(RuntimeEnvironment.getApplication(), "13800000001", "111111");
		Activity main = Robolectric.setupActivity(MainPage.class);
		int[] buttons = { R.id.btn_main_map, R.id.btn_main_chat, R.id.btn_main_more };
		Class<?>[] screens = { ConstantlymonitorActivity.class, InteractiveBabyActivity.class, MoreSetting.class };
		for (int i = 0; i < 3; i++) {
			// getNextStartedActivity consumes the intent it returns, so each pass sees only the
			// activity started by its own click.
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
