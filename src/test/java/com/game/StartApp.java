/*
 * Runs the whole startup path once under Robolectric and prints each step instead of asserting it.
 * The launch intent builds the splash activity, and the consent dialog is agreed to. The splash
 * delay is run off and the permission request is answered as granted. The intent the splash then
 * starts is resolved and handed to GameHost.launch. Sign-in and SDK init run only after the game
 * activity exists, and the main looper is drained before the engine's recorded lines are printed.
 */
package com.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.mellerel.application.MySplashActivity3;
import com.mellerel.presenter.SuperHelper;
import com.myxy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host: Android (Robolectric) launches the launcher activity, the player
 * agrees and grants, the game opens, and the native game signs in. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		// The activity built below is always MySplashActivity3; the launcher intent only supplies
		// its action and categories, and the printout shows which class the manifest itself names.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MySplashActivity3 splash = Robolectric.buildActivity(MySplashActivity3.class, launcher).setup().get();
		System.out.println("launcher: " + launcher.getComponent().getClassName());
		System.out.println("dialog: " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + ", agree");
		ShadowDialog.getLatestDialog().findViewById(R.id.privacy_agreement).performClick();
		// Five seconds of main-looper time lets the splash's delayed work run, so the permission
		// request read below exists; without it the request is null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ShadowActivity shadow = shadowOf(splash);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// Discards the activity started before the result, so the next read returns the one
		// started in answer to it.
		shadow.getNextStartedActivity();
		// Left zero-filled, and zero is PackageManager.PERMISSION_GRANTED, so every requested
		// permission reads as granted.
		int[] granted = new int[request.requestedPermissions.length];
		System.out.println("permissions granted: " + String.join(", ", request.requestedPermissions));
		// Grants them in the application too, so a later permission check agrees with the result
		// delivered next.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		Intent next = shadow.getNextStartedActivity();
		ResolveInfo game = app.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
		System.out.println("started: " + next.getAction() + " -> " + game.activityInfo.name + ", splash finishing: " + splash.isFinishing());
		// Makes the intent explicit with the resolved class, so GameHost.launch receives the game
		// activity by name.
		next.setClassName(app, game.activityInfo.name);
		GameHost.launch(next);
		SuperHelper.geApi().signIn("player1", "token-abc");
		GameActivity.initSDK("");
		// Runs whatever sign-in and SDK init posted to the main thread before the engine's lines
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (String line : GameHost.engine()) {
			System.out.println("Cocos2dxHelper: " + line);
		}
		System.out.println("loginResultSDK: " + GameActivity.loginResultSDK());
	}
}
