/*
 * Checks the splash activity's startup rules. On first launch the consent dialog appears, and
 * agreeing stores a flag in the "user" preferences, so later launches skip it. Permissions are
 * requested only after the splash delay and only while the activity is started. A granted result
 * starts the game by action and finishes the splash, and a denied one shows a prompt that opens
 * the app's settings page. The privacy links open choosers instead. The helpers always do the same
 * sequence: launch, run off the delay, answer the request, then read the next started intent.
 */
package com.mellerel.application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.game.GameHost;
import com.myxy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Two permissions, matching the two-element result array; the code 110 sent with them must be
	 * the splash's own request code for the result to count.
	 */
	private static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private ActivityController<MySplashActivity3> start() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MySplashActivity3.class, launcher).setup();
	}

	private MySplashActivity3 launch() {
		return start().get();
	}

	/**
	 * Runs off the five-second delay, requires that a request was made, then answers both
	 * permissions with the same result code.
	 */
	private void playSplashAndGrant(MySplashActivity3 splash, int result) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull(shadowOf(splash).getLastRequestedPermission());
		// Drops the activity started before the answer, so assertGameStarted reads only the intent
		// sent after it.
		shadowOf(splash).getNextStartedActivity();
		splash.onRequestPermissionsResult(110, PERMISSIONS, new int[] {result, result});
	}

	/**
	 * The game is started by action, not by class, so resolving through the package manager proves
	 * the manifest maps that action to GameActivity.
	 */
	private void assertGameStarted(MySplashActivity3 splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals("com.super.sdk.MAIN", next.getAction());
		assertEquals("com.game.GameActivity",
				splash.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstLaunchAsksConsentThenOpensTheGame_laterLaunchSkipsTheDialog() {
		MySplashActivity3 splash = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PrivacyDialog1 && dialog.isShowing());
		dialog.findViewById(R.id.privacy_agreement).performClick();
		// Agreeing writes privacy_type=true into the private "user" preferences; that flag is what
		// lets the second launch below skip the dialog.
		assertTrue(splash.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("privacy_type", false));
		playSplashAndGrant(splash, PackageManager.PERMISSION_GRANTED);
		assertGameStarted(splash);

		// Clears Robolectric's record of dialogs; without it getLatestDialog would still return
		// the first launch's dialog and the null check could not pass.
		ShadowDialog.reset();
		MySplashActivity3 again = launch();
		assertNull(ShadowDialog.getLatestDialog());
		playSplashAndGrant(again, PackageManager.PERMISSION_GRANTED);
		assertGameStarted(again);
	}

	@Test
	public void leavingDuringTheSplashAsksForPermissionsOnReturn() {
		ActivityController<MySplashActivity3> c = start();
		MySplashActivity3 splash = c.get();
		ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agreement).performClick();
		// Stopped right after agreeing, so the splash delay elapses while the activity is not in
		// the foreground.
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// No request while stopped: it is deferred until the activity comes back.
		assertNull(shadowOf(splash).getLastRequestedPermission());
		// Restart and resume make the deferred request happen; the helper then finds it.
		c.restart().resume();
		playSplashAndGrant(splash, PackageManager.PERMISSION_GRANTED);
		assertGameStarted(splash);
	}

	@Test
	public void deniedPermissionShowsThePromptInsteadOfTheGame() {
		MySplashActivity3 splash = launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agreement).performClick();
		playSplashAndGrant(splash, PackageManager.PERMISSION_DENIED);
		// A denial starts nothing, so the game never opens.
		assertNull(shadowOf(splash).getNextStartedActivity());
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("权限", shadowOf(prompt).getTitle().toString());
		assertTrue(shadowOf(prompt).getMessage().toString().contains("麦克风"));
		// The positive button leads to the system app-details screen, with this app's package as
		// the data.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(splash).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:com.myxy", settings.getDataString());
	}

	@Test
	public void canBackGoneBeforeTheFirstShowLetsBackCloseTheDialog() {
		PrivacyDialog1 dialog = new PrivacyDialog1(launch());
		// Must be called before show for back to dismiss; by default back leaves the consent
		// dialog up.
		dialog.canBackGone();
		dialog.show();
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void eachPrivacyLinkOpensABrowserChooserWithTheGameId() {
		MySplashActivity3 splash = launch();
		// The second description text carries the two clickable links, user terms first, then
		// privacy, in span order.
		TextView links = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_desc2);
		Spanned text = (Spanned) links.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		// Installs an http viewer before the clicks, so the links have an activity to be shown
		// with.
		GameHost.installViewer(new ComponentName("org.browser", "org.browser.Browser"), "http");
		String[] types = {"user", "privacy"};
		for (int i = 0; i < 2; i++) {
			// Each link carries gameId=1001 and a type taken from types, in the same order as the
			// spans.
			String url = "http://www.game-legal.example/gamePrivacy/index.html?gameId=1001&type=" + types[i];
			spans[i].onClick(links);
			Intent chooser = shadowOf(splash).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps the real view intent in EXTRA_INTENT; its data string is the full
			// link.
			Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(url, view.getDataString());
		}
		// Opening links leaves the splash in place.
		assertFalse(splash.isFinishing());
	}
}
