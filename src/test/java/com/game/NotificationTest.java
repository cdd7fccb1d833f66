/*
 * Robolectric tests of local notifications. GameActivity's static calls send start commands, which
 * the tests hand over themselves to a MyNotificationService built outside the game. The service's
 * timer posts due messages and keeps the rest in the EnginePrefsName_ preferences under
 * notif_alltags, notif_title_N, notif_msg_N and notif_time_N. Each test forces a timer check by
 * clearing the service's last-check time, then reads the shadow NotificationManager and the prefs.
 * Tags double as notification ids, so getNotification(tag) finds a posted message.
 */
package com.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications from GameActivity through MyNotificationService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private ActivityController<GameActivity> game;
	private MyNotificationService service;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		game = GameHost.launch();
		// Clears any messages a previous test left in prefs.
		GameActivity.removeAllLocalNotifications();
		service = Robolectric.buildService(MyNotificationService.class).create().get();
		// Hands over the start commands launch sent, then waits for the first timer check to stamp
		// its time.
		deliver();
		awaitCheck();
		Context app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Android hands the service each start command the game sent; returns the last start type. */
	private int deliver() {
		int type = -1;
		Intent intent;
		// Drains the started-service queue and drops other services' intents, such as the download
		// service's; returns -1 when no notification start was queued.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (MyNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
				// Robolectric does not run startService itself, so the command goes to this
				// instance directly.
				service.onStartCommand(intent, 0, 1);
				type = intent.getIntExtra(GameActivity.SERVICE_START_TYPE, 0);
			}
		}
		return type;
	}

	/** Lets 120 s pass for the service's clock: the next timer tick checks the messages. */
	private void check() throws Exception {
		// A last-check time of 0 looks long past to the service, so its next tick checks the
		// messages.
		lastCheck().setLong(service, 0);
		// The start commands sent during the pause are delivered next, and awaitCheck waits for
		// the tick.
		game.pause();
		deliver();
		awaitCheck();
	}

	private Field lastCheck() throws Exception {
		Field last = MyNotificationService.class.getDeclaredField("_lastChkLocalNotifTime");
		last.setAccessible(true);
		return last;
	}

	private void awaitCheck() throws Exception {
		// The check is done once the service writes a nonzero last-check time; the extra 50 ms
		// lets the work after that stamp finish.
		GameHost.await(2000, () -> lastCheck().getLong(service) != 0);
		Thread.sleep(50);
	}

	private SharedPreferences prefs() {
		return service.getSharedPreferences("EnginePrefsName_", Context.MODE_PRIVATE);
	}

	private void add(int seconds, int repeat, int tag) {
		// Title and text carry the tag, so assertions can tell the messages apart.
		GameActivity.addLocalNotification(seconds, repeat, "title" + tag, "text" + tag, true, "", tag);
		deliver();
	}

	@Test
	public void dueMessageIsPostedOnceAndLeavesPrefs() throws Exception {
		add(0, 0, 7);
		// Stored tags are joined with underscores; a single message gives just "7".
		assertEquals("7", prefs().getString("notif_alltags", null));
		check();
		Notification posted = notifications.getNotification(7);
		assertEquals("title7", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("text7", posted.extras.getString(Notification.EXTRA_TEXT));
		// The small icon is the app's drawable named icon.
		assertEquals(service.getResources().getIdentifier("icon", "drawable", "com.myxy"), posted.getSmallIcon().getResId());
		// A one-off message is removed from prefs once posted, leaving an empty tag list.
		assertEquals("", prefs().getString("notif_alltags", null));
		assertNull(prefs().getString("notif_msg_7", null));
	}

	@Test
	public void lateDroppedFutureKeptRepeatsRescheduled() throws Exception {
		// Tag 1 is 3601 s overdue, tag 2 is ten minutes ahead, and tags 3 and 4 are due now with
		// repeat codes 3 and 7.
		add(-3601, 0, 1);
		add(600, 0, 2);
		add(0, 3, 3);
		add(0, 7, 4);
		// Seconds taken just before the check, for the reschedule times checked below.
		long now = System.currentTimeMillis() / 1000;
		check();
		// Only the two due repeating messages post; the overdue one is dropped without posting.
		assertEquals(2, notifications.size());
		assertNull(notifications.getNotification(1));
		// The overdue tag leaves the list; the future one and both repeats stay.
		assertEquals("2_3_4", prefs().getString("notif_alltags", null));
		// Repeat 3 moves the next time one day on and repeat 7 seven days on, e.g. now 1000 gives
		// 87400 and 605800. The 2 s margin allows for clock movement during the check.
		assertTrue(Math.abs(Long.parseLong(prefs().getString("notif_time_3", "0")) - (now + 86400)) <= 2);
		assertTrue(Math.abs(Long.parseLong(prefs().getString("notif_time_4", "0")) - (now + 7 * 86400)) <= 2);
	}

	@Test
	public void sameTagReplaces_removeByTagAndRemoveAllClear() throws Exception {
		add(0, 3, 5);
		add(600, 0, 6);
		// Re-adding tag 5 replaces its message and moves it to the end of the list, giving 6_5.
		add(900, 0, 5);
		assertEquals("6_5", prefs().getString("notif_alltags", null));
		assertEquals("title5", prefs().getString("notif_title_5", null));
		check();
		// Nothing posts, because tag 5 is now 900 s away and tag 6 is 600 s away.
		assertEquals(0, notifications.size());
		add(0, 3, 8);
		check();
		assertEquals(1, notifications.size());
		// Removing a tag cancels its shown notification and deletes its prefs but leaves the other
		// tags.
		GameActivity.removeLocalNotification(8);
		deliver();
		assertEquals(0, notifications.size());
		assertNull(prefs().getString("notif_msg_8", null));
		assertEquals("6_5", prefs().getString("notif_alltags", null));
		GameActivity.removeAllLocalNotifications();
		deliver();
		assertEquals("", prefs().getString("notif_alltags", null));
		assertNull(prefs().getString("notif_msg_6", null));
		// After everything is removed, a tick posts nothing.
		check();
		assertEquals(0, notifications.size());
	}

	@Test
	public void aNewServiceReloadsAndPostsWithTheGameClosed_closingTheGameStartsTheBackgroundRun() throws Exception {
		add(0, 0, 9);
		// Clears the service's own list, so only the prefs written below can bring the message
		// back.
		GameActivity.removeAllLocalNotifications();
		// Tag 9 is written straight into prefs, due now.
		prefs().edit().putString("notif_alltags", "9").putString("notif_title_9", "t").putString("notif_msg_9", "m")
				.putString("notif_time_9", String.valueOf(System.currentTimeMillis() / 1000)).commit();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Without the Cocos2dxActivity context, the service acts as if the game were closed.
		ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", null);
		// A new service reloads the tags from prefs on creation and posts the due one by itself.
		service = Robolectric.buildService(MyNotificationService.class).create().get();
		GameHost.await(2000, () -> notifications.size() > 0);
		assertEquals("m", notifications.getNotification(9).extras.getString(Notification.EXTRA_TEXT));

		// The context is restored, so destroying the game goes through the normal path.
		ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", game.get());
		game.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroying the game sends a start command of type SERVICE_DESTROY_ACTIVITY, which sets
		// the service's background-run flag.
		assertEquals(GameActivity.SERVICE_DESTROY_ACTIVITY, deliver());
		Field background = MyNotificationService.class.getDeclaredField("_bNeedBackgroundRun");
		background.setAccessible(true);
		assertTrue(background.getBoolean(service));
	}
}
