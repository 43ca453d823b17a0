/*
 * Robolectric tests for the lock screen and the calculator screen it opens. Each test starts the
 * lock activity through launch() and finds buttons by their exact label with button(). It then
 * checks what the screen shows, the clipboard, toasts, started intents and the default
 * SharedPreferences. The calculator tests reach the Test activity only through openCalculator(),
 * which follows the intent that the lock screen starts.
 */
package PritaLor.AppLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FAppProtectTest {
	/**
	 * The text the enter button shows after any refused code, whether from the enter button or
	 * from MAC activation.
	 */
	static final String FAILED = "失败，点击重试!";

	/**
	 * setup() runs the whole create, start and resume sequence, so views and fields such as tv and
	 * id are filled when this returns.
	 */
	static FAppProtect launch() {
		return Robolectric.buildActivity(FAppProtect.class).setup().get();
	}

	/**
	 * Depth-first search that returns the first Button whose text equals text exactly, or null if
	 * none matches; labels on plain TextViews are never matched.
	 */
	static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Button found = button(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Button button(Activity activity, String text) {
		// Starts from android.R.id.content, the root that holds the activity's own layout.
		return button(activity.findViewById(android.R.id.content), text);
	}

	/**
	 * Builds Test from the captured intent rather than a bare one, so whatever extras the lock
	 * screen put in it reach the calculator.
	 */
	static Test openCalculator() {
		FAppProtect lock = launch();
		button(lock, "点击进入计算密码的界面").performClick();
		Intent started = Shadows.shadowOf(lock).getNextStartedActivity();
		assertEquals(Test.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Test.class, started).setup().get();
	}

	/**
	 * The annotation is written in full because a bare Test would resolve to the Test activity in
	 * this package.
	 */
	@org.junit.Test
	public void lockScreenShowsAKeptIdAndItsButtons() {
		FAppProtect first = launch();
		String shown = first.tv.getText().toString();
		// (?s) lets . cross line breaks, so the info text may span several lines, provided it ends
		// with the ID digits.
		assertTrue(shown, shown.matches("(?s)信息.*你的ID:\\d+"));
		for (String text : new String[] { "复制ID", "进入", "MAC激活", "点击进入计算密码的界面" }) {
			assertTrue(text, button(first, text) != null);
		}
		// A second launch must show the same text, so the ID is kept between launches rather than
		// made anew each time.
		assertEquals(shown, launch().tv.getText().toString());
	}

	@org.junit.Test
	public void copyIdPutsItOnTheClipboardAndInAToast() {
		FAppProtect lock = launch();
		button(lock, "复制ID").performClick();
		ClipboardManager cm = (ClipboardManager) lock.getSystemService(Context.CLIPBOARD_SERVICE);
		// Appending "" turns the numeric id into the exact string expected on the clipboard and in
		// the toast.
		assertEquals(lock.id + "", cm.getText().toString());
		assertEquals(lock.id + "", ShadowToast.getTextOfLatestToast());
	}

	@org.junit.Test
	public void codeCheckRefusesEmptyAndWrongCodes() throws Exception {
		// the right code is a multiple of the key '4' (52), never 1
		for (String code : new String[] { "", FAppProtect.en("1"), FAppProtect.en("xyz") }) {
			FAppProtect lock = launch();
			lock.edit.setText(code);
			lock.enter.performClick();
			assertEquals(code, FAILED, lock.enter.getText().toString());
			// A null next intent means the refused code started no activity.
			assertNull(code, Shadows.shadowOf(lock).getNextStartedActivity());
			assertFalse(lock.isFinishing());
		}
	}

	@org.junit.Test
	public void macActivationRefusesWrongCodes() throws Exception {
		// the MAC key is at least '4', never 0
		for (String code : new String[] { FAppProtect.en("0N1000"), FAppProtect.en("0") }) {
			FAppProtect lock = launch();
			lock.edit.setText(code);
			button(lock, "MAC激活").performClick();
			assertEquals(code, FAILED, lock.enter.getText().toString());
			assertNull(code, Shadows.shadowOf(lock).getNextStartedActivity());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The false default only passes if no refused attempt stored true.
		assertFalse(prefs.getBoolean("auto", false));
	}

	@org.junit.Test
	public void expiredRegistrationIsClearedOnStart() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// registered at the epoch for one second
		prefs.edit().putBoolean("auto", true).putString("sss", FAppProtect.en("0"))
				.putString("ttt", FAppProtect.en("1000")).commit();
		FAppProtect lock = launch();
		assertEquals("注册码已过期!", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The default here is true, so the assertion proves that false was actually written.
		assertFalse(prefs.getBoolean("auto", true));
		assertEquals("", prefs.getString("sss", null));
		assertEquals("", prefs.getString("ttt", null));
		assertNull(Shadows.shadowOf(lock).getNextStartedActivity());
		assertTrue(lock.tv.getText().toString().contains("你的ID:"));
	}

	@org.junit.Test
	public void calculatorShowsTheDuration() {
		Test calc = openCalculator();
		// With no input the calculator shows one day. 90061000 ms is 86400000 + 3600000 + 60000 +
		// 1000, which gives 1 day, 1 hour, 1 minute and 1 second; non-numeric input leaves the
		// last result shown.
		assertEquals("1 天 0 小时 0 分钟 0 秒 ", calc.tv.getText().toString());
		calc.time.setText("90061000");
		assertEquals("1 天 1 小时 1 分钟 1 秒 ", calc.tv.getText().toString());
		calc.time.setText("abc");
		assertEquals("1 天 1 小时 1 分钟 1 秒 ", calc.tv.getText().toString());
	}

	@org.junit.Test
	public void calculatorMakesCodesFromIdAndMultiplier() {
		// multiplier 3, not the lock screen's key: these codes open nothing
		Test calc = openCalculator();
		Button cacu = button(calc, "计算");
		calc.mac.setText("12");
		calc.add.setText("3");
		cacu.performClick();
		assertEquals("24", FAppProtect.de(calc.mac.getText().toString()));

		calc.mac.setText("12");
		calc.needTime.setChecked(true);
		cacu.performClick();
		// With needTime checked, the decoded code gains a z and 86400000, the one day in
		// milliseconds shown by default.
		assertEquals("24z86400000", FAppProtect.de(calc.mac.getText().toString()));

		calc.mac.setText("abc");
		cacu.performClick();
		// An ID that is not a number leaves the field unchanged instead of being replaced by a
		// code.
		assertEquals("abc", calc.mac.getText().toString());
	}
}
