/*
 * Robolectric tests of GameActivity's start-up, configuration handling, string lookup and asset
 * copying. Each test launches through GameHost, so the download service is bound and the SDK and
 * engine logs start empty.
 */
package com.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;

import com.miratra.MyDownloadService;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void createRegistersTheSdkAndStartsTheServices() {
		ActivityController<GameActivity> game = GameHost.launch();
		GameActivity activity = game.get();
		// The engine's GL view is the first child of the content frame.
		assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GLSurfaceView);
		assertEquals(activity.getFilesDir() + "/Resources/", Cocos2dxHelper.sResourcePath);
		// GameHost.sdk() lists the calls the SDK layer logged; creation reaches it with a null
		// second argument, as on a fresh launch.
		assertTrue(GameHost.sdk().contains("activity_creat[com.game.GameActivity, null]"));
		assertTrue(GameActivity.checkSDKInited());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Services start in a fixed order: first the notification service, tagged as started from
		// the game, then the download service.
		Intent service = app.getNextStartedService();
		assertEquals(MyNotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals(GameActivity.SERVICE_START_FROM_GAME, service.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
		assertEquals(MyDownloadService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// One bound connection: the bind to MyDownloadService that GameHost answered with its
		// binder.
		assertEquals(1, app.getBoundServiceConnections().size());
		game.pause().stop();
		// Pause and stop are forwarded to the SDK as well.
		assertTrue(GameHost.sdk().containsAll(java.util.Arrays.asList("activity_pause[]", "activity_stop[]")));
	}

	@Test
	public void aKeyboardAttachedReachesTheSdkWithoutRecreatingTheGame() {
		ActivityController<GameActivity> game = GameHost.launch();
		GameActivity activity = game.get();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.keyboard = Configuration.KEYBOARD_QWERTY;
		config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
		// configurationChange recreates the activity unless it handles these changes itself; the
		// same instance afterwards shows the activity was kept.
		game.configurationChange(config);
		assertSame(activity, game.get());
		assertFalse(GameHost.sdk().contains("activity_destroy[]"));
		// The new Configuration is forwarded to the SDK as its toString text.
		assertTrue(GameHost.sdk().contains("activity_configurationChanged[" + config + "]"));
	}

	@Test
	public void projectStringsByIndex() {
		GameHost.launch();
		assertEquals("Security", GameActivity.getProjectString(0));
		assertEquals(activityString("copy_msg"), GameActivity.getProjectString(1));
		assertEquals(activityString("recover_msg"), GameActivity.getProjectString(2));
		// An index beyond the known strings returns an empty string rather than failing.
		assertEquals("", GameActivity.getProjectString(3));
	}

	private static String activityString(String name) {
		android.content.Context c = RuntimeEnvironment.getApplication();
		return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
	}

	@Test
	public void gameAssetsAreCopiedUntilEveryMarkerIsThere() {
		GameHost.launch();
		// A fresh install needs the copy; it stops being needed once every copyList entry has been
		// copied.
		assertTrue(GameActivity.checkNeedCopyAssets());
		long total = 0;
		for (String name : GameAssets.copyList) {
			// copyAssetsToDir returns the number of bytes it wrote, so the sum is positive when
			// anything was copied.
			total += GameActivity.copyAssetsToDir(name);
		}
		assertFalse(GameActivity.checkNeedCopyAssets());
		// Copying an existing file again still writes it in full and reports its size.
		assertEquals(new File(Cocos2dxHelper.sResourcePath, "users/server.json").length(),
				GameActivity.copyAssetsToDir("users/server.json"));
		assertTrue(new File(Cocos2dxHelper.sResourcePath, "Config").list().length > 0);
		assertTrue(new File(Cocos2dxHelper.sResourcePath, "Default.jpg").length() > 0);
		assertTrue(total > 0);
	}
}
