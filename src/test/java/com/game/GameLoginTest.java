package com.game;

import com.mellerel.presenter.SuperHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class GameLoginTest {

	@Test
	public void initSdkLogsThePlayerIn() {
		GameHost.launch();
		SuperHelper.geApi().signIn("u1", "t1");
		GameActivity.initSDK("");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHost.engine().toString(), GameHost.engine().contains(
				"nativeSDKResultCallback({\"type\":\"login\",\"code\":\"0\",\"token\":\"{\\\"token\\\":\\\"t1\\\",\\\"super_user_id\\\":\\\"u1\\\",\\\"platformId\\\":\\\"\\\"}\"})"));
	}
}
