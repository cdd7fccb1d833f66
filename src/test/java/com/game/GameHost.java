/*
 * Shared Robolectric setup for the game tests. launch resets the static login, payment and log
 * state that would otherwise leak between tests, then builds GameActivity through setup. engine
 * and sdk read the Android log back under two tags, which is how tests observe calls into the
 * native game and the SDK layer. await lets background threads finish while the main looper keeps
 * running.
 */
package com.game;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.IBinder;

import com.mellerel.presenter.SuperHelper;
import com.miratra.MyDownloadService;
import com.sdk.SDKMgr;
import com.sdk.utils.AjaxWait;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Plays Android's part for the tests: starts GameActivity with MyDownloadService bound. */
public class GameHost {

	public static ActivityController<GameActivity> launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
	}

	/** Starts GameActivity from the intent that opened it. */
	public static ActivityController<GameActivity> launch(Intent intent) {
		// Static state survives between tests in one JVM, so the previous login result, the sid,
		// the signed-in account and the paid flag are cleared first.
		AjaxWait.getInstance().remove("loginRet");
		SDKMgr.getInstance().setSid(null);
		SuperHelper.geApi().signIn(null, null);
		SuperHelper.geApi().setPaid(false);
		// Clearing the log empties engine() and sdk(), so each test sees only its own calls.
		ShadowLog.clear();
		// The binder is registered before the activity is built, so GameActivity's bindService
		// connects during creation.
		IBinder binder = Robolectric.setupService(MyDownloadService.class).onBind(new Intent());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MyDownloadService.class), binder);
		// setup drives create, start and resume and makes the activity visible.
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	/** Waits up to millis for a background thread's work, idling the main looper as it goes. */
	public static boolean await(long millis, Callable<Boolean> done) throws Exception {
		// Polls every 20 ms, so millis 5000 allows at most 250 rounds. The looper is idled each
		// round so that callbacks a worker posted to the main thread run.
		for (long waited = 0; waited < millis && !done.call(); waited += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check is returned, so a caller can tell success from a timeout.
		return done.call();
	}

	/** Lets a test open URLs of the scheme in an app that handles them (a browser, a pay app). */
	public static void installViewer(ComponentName app, String scheme) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The activity must exist in the package manager before a filter can be attached to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** What the native game received through the engine stand-in. */
	public static List<String> engine() {
		List<String> out = new ArrayList<String>();
		// Entries come back in logging order, so the last item is the most recent call.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxHelper")) {
			out.add(item.msg);
		}
		return out;
	}

	/** What reached the channel SDK stand-in. */
	public static List<String> sdk() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SuperHelper")) {
			out.add(item.msg);
		}
		return out;
	}
}
