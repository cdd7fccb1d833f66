/*
 * Checks CommonUtil's helpers, the AjaxWait hand-off between threads and the ExitAppUtils activity
 * stack on real inputs under Robolectric. The screen and layout checks build an activity in
 * portrait, then switch qualifiers to landscape, because getFrameLayoutParams chooses which
 * arguments apply by orientation. AjaxWait and ExitAppUtils are singletons shared by every test in
 * the run, so each test uses its own keys and activities rather than relying on an empty start.
 */
package com.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.myxy.R;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** CommonUtil, AjaxWait and ExitAppUtils on real values. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void compareVersionAsItsCommentsSay() {
		// compareVersion is true when the first version is older. Segments compare as numbers, so
		// 2 < 10 makes 1.2 older than 1.10, and a version with an extra segment counts as newer.
		assertTrue(CommonUtil.compareVersion("1.2", "1.10"));
		assertFalse(CommonUtil.compareVersion("1.10", "1.2"));
		assertTrue(CommonUtil.compareVersion("1.2", "1.2.0"));
		assertFalse(CommonUtil.compareVersion("1.2", "1.2"));
		// Segments with letters follow another order: 1.1a is older than 1.1b, yet 1.9a is not
		// older than 1.10a, which matches text ordering, where "9a" sorts after "10a".
		assertTrue(CommonUtil.compareVersion("1.1a", "1.1b"));
		assertFalse(CommonUtil.compareVersion("1.9a", "1.10a"));
	}

	@Test
	public void md5DatesTextAndStreams() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtil.getMd5Str("abc"));
		SpannableStringBuilder over = new SpannableStringBuilder("abcde!");
		// With a limit of 5, the six-character text with a symbol is cut to five characters, while
		// six letters and the three-character text are left as they are.
		CommonUtil.setEditTextInputTypeAndMaxlength(over, 5);
		assertEquals("abcde", over.toString());
		SpannableStringBuilder word = new SpannableStringBuilder("abcdef");
		CommonUtil.setEditTextInputTypeAndMaxlength(word, 5);
		assertEquals("abcdef", word.toString());
		SpannableStringBuilder short_ = new SpannableStringBuilder("ab!");
		CommonUtil.setEditTextInputTypeAndMaxlength(short_, 5);
		assertEquals("ab!", short_.toString());

		// A parsed date formats back in another pattern; text that does not match the pattern
		// gives null instead of an exception.
		Date date = CommonUtil.getDate("2026-12-16 08:30", "yyyy-MM-dd HH:mm");
		assertEquals("16/12/2026", CommonUtil.getDateStr(date, "dd/MM/yyyy"));
		assertNull(CommonUtil.getDate("yesterday", "yyyy-MM-dd"));
		// Line breaks are dropped while reading, so "a\nb" becomes "ab".
		assertEquals("ab", CommonUtil.convertStreamToString(new ByteArrayInputStream("a\nb".getBytes())));
	}

	/**
	 * Checks that getFrameLayoutParams reads different arguments per orientation. For the dp
	 * overload with (10, 20, 30, 40), landscape uses 10 as the side margin and 30 as the top and
	 * bottom margin, while portrait uses 40 and 20; the width is w minus twice the margin in px.
	 * For the fraction overload (0.5, 0.8, 0.6, 0.9), landscape takes 0.5 of w and 0.6 of h,
	 * portrait takes 0.8 and 0.9, and each result is truncated to int.
	 */
	private static void checkFrameParams(Activity activity, boolean landscape) {
		assertEquals(landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT, CommonUtil.getOrientation(activity));
		int w = CommonUtil.getWpixels(activity);
		int h = CommonUtil.getHpixels(activity);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, w);
		FrameLayout.LayoutParams margins = CommonUtil.getFrameLayoutParams(activity, 10, 20, 30, 40, Gravity.CENTER);
		int m = landscape ? 10 : 40;
		int n = landscape ? 30 : 20;
		assertEquals(w - CommonUtil.dip2px(activity, m) * 2, margins.width);
		assertEquals(h - CommonUtil.dip2px(activity, n) * 2, margins.height);
		assertEquals(Gravity.CENTER, margins.gravity);
		FrameLayout.LayoutParams parts = CommonUtil.getFrameLayoutParams(activity, 0.5, 0.8, 0.6, 0.9, Gravity.TOP);
		assertEquals((int) (w * (landscape ? 0.5 : 0.8)), parts.width);
		assertEquals((int) (h * (landscape ? 0.6 : 0.9)), parts.height);
	}

	@Test
	public void screenSizesAndFrameParamsInBothOrientations() {
		Activity portrait = Robolectric.buildActivity(Activity.class).setup().get();
		float density = portrait.getResources().getDisplayMetrics().density;
		// dip2px truncates and px2dip rounds: at a density of 1.5, 10 dp gives 15 px, and 25 px
		// gives (int)(16.67 + 0.5) = 17 dp.
		assertEquals((int) (10 * density), CommonUtil.dip2px(portrait, 10));
		assertEquals((int) (25 / density + 0.5f), CommonUtil.px2dip(portrait, 25));
		checkFrameParams(portrait, false);
		// The qualifier change applies only to activities built afterwards, so the landscape run
		// needs a new activity.
		RuntimeEnvironment.setQualifiers("+land");
		checkFrameParams(Robolectric.buildActivity(Activity.class).setup().get(), true);
	}

	@Test
	public void infoDialogsAndCustomViews() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] clicked = {0};
		// With no negative listener or label, the positive button defaults to YES and the negative
		// button is not shown.
		CommonUtil.showInfoDialog(activity, "T", "M", 0, (d, w) -> clicked[0]++, null, false);
		AlertDialog plain = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("YES", plain.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(plain.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		plain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button click is delivered through a message on the main Looper, so the queue must be
		// drained before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, clicked[0]);
		// An empty positive label still falls back to YES, while a given negative label is used as
		// is.
		CommonUtil.showInfoDialog(activity, "T", "M", null, null, "", (d, w) -> { }, "Later", true);
		AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("YES", custom.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", custom.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// The layout is found by its resource name, so the inflated view must contain the webshow
		// id.
		View view = CommonUtil.createCustomView(activity, "web_browser");
		assertNotNull(view.findViewById(R.id.webshow));
	}

	@Test
	public void ajaxWaitReturnsStoredOrLateResponsesAndTimesOut() throws Exception {
		AjaxWait wait = AjaxWait.getInstance();
		// A response received before the request is stored by key and returned at once; it is
		// removed when taken, so getResponse afterwards gives null.
		wait.received("k1", "early");
		assertEquals("early", wait.request("k1", 1000));
		assertNull(wait.getResponse("k1"));
		// A response arriving from another thread 100 ms later wakes the waiting request within
		// its 2000 ms limit.
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			wait.received("k2", "late");
		}).start();
		assertEquals("late", wait.request("k2", 2000));
		try {
			// With no response within 300 ms, request throws with its fixed message.
			wait.request("k3", 300);
			fail();
		} catch (Exception e) {
			assertEquals("获取值fail", e.getMessage());
		}
		// Even a 3 ms limit must end the wait promptly. The thread is a daemon and the join is
		// bounded, so a wait that hangs fails the test instead of blocking the run.
		Thread shortWait = new Thread(() -> {
			try {
				wait.request("k4", 3);
			} catch (Exception expected) {
			}
		});
		shortWait.setDaemon(true);
		shortWait.start();
		shortWait.join(2000);
		assertFalse(shortWait.isAlive());
	}

	@Test
	public void exitAppUtilsFinishesNewestThenAll() {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		ExitAppUtils exit = ExitAppUtils.getInstance();
		// Activities are kept in the order added: exitCurrent finishes only the newest one,
		// second, and exit finishes those that are left.
		exit.addActivity(first);
		exit.addActivity(second);
		exit.exitCurrent();
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
		exit.exit();
		assertTrue(first.isFinishing());
		// After exit the list still accepts activities, and exitCurrent then finishes the newly
		// added one.
		Activity third = Robolectric.buildActivity(Activity.class).setup().get();
		exit.addActivity(third);
		exit.exitCurrent();
		assertTrue(third.isFinishing());
	}
}
