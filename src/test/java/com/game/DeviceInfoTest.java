/*
 * Robolectric tests of MyDeviceInfo: the identifier download over HTTP, reported by broadcast, and
 * the encrypted key-value store in share_data. The download tests start a local HTTP server from
 * StubServer and point MyDeviceInfo at it, then read the single broadcast the download sends. The
 * storage test inspects the preference file directly to check hashed keys and encrypted values.
 */
package com.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	/**
	 * Application context from Robolectric, used for the broadcasts, the preferences and the Wi-Fi
	 * service.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Lower-case hex MD5, the form the stored key names are checked against. Formatter prints a
	 * negative byte as its unsigned value, so -1 gives ff.
	 */
	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Puts the MAC into the shadow Wi-Fi connection info that MyDeviceInfo reads; an empty string
	 * makes a device with no MAC.
	 */
	private void setMac(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs downloadIdentifier against the server replacement and returns the broadcast it sent. */
	private Intent download() throws Exception {
		final List<Intent> got = new ArrayList<Intent>();
		// Registered before the download starts, so a broadcast sent quickly is not missed.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(MyDeviceInfo.ACTION_DEVICEINFO_GET));
		// Port 0 lets the OS pick a free port, which the URL below reads back from the server
		// address.
		HttpServer server = StubServer.start(0, new File(context.getCacheDir(), "srv"));
		try {
			// The second argument, pw9, is expected back as the suffix after ## in the broadcast
			// message.
			MyDeviceInfo.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/GameAccount/api/anonymityLogin.php?", "pw9");
			MyDeviceInfo.downloadIdentifier(context);
			// Waits up to 5 s for the background download; if nothing arrives, got.get(0) below
			// throws.
			GameHost.await(5000, () -> !got.isEmpty());
		} finally {
			// Stopped in finally, so a failed wait does not leave the server listening.
			server.stop(0);
		}
		return got.get(0);
	}

	@Test
	public void downloadIdentifierBroadcastsTheAccount() throws Exception {
		setMac("02:1a:2b:3c:4d:5e");
		Intent first = download();
		// The broadcast is addressed to the app's own package, so only that package can receive
		// it.
		assertEquals("com.myxy", first.getPackage());
		assertEquals("com.myxy", first.getStringExtra(MyDeviceInfo.APP_PACKET_NAME));
		assertEquals(0, first.getIntExtra(MyDeviceInfo.CODE, -9));
		String msg = first.getStringExtra(MyDeviceInfo.MSG);
		// The message is a numeric id joined to the second setURL argument by ##.
		assertTrue(msg, msg.matches("\\d+##pw9"));
		// A second download gives the same message, so the identifier stays stable across
		// requests.
		assertEquals(msg, download().getStringExtra(MyDeviceInfo.MSG));
	}

	@Test
	public void downloadIdentifierReportsTheServersRefusal() throws Exception {
		// An empty MAC makes the server refuse; its code 2 and reason text pass through unchanged.
		setMac("");
		Intent refused = download();
		assertEquals(2, refused.getIntExtra(MyDeviceInfo.CODE, -9));
		assertEquals("mac missing", refused.getStringExtra(MyDeviceInfo.MSG));
	}

	@Test
	public void valuesAndIdentifierAreStoredEncryptedUnderHashedKeys() throws Exception {
		// Eight-character key and IV for the value encryption.
		MyDeviceInfo.setKeyConfig("k1k2k3k4", "iv1iv2iv");
		assertTrue(MyDeviceInfo.setValue(context, "level", "12", false));
		// Without the overwrite flag, an existing key keeps its value and setValue returns false.
		assertFalse(MyDeviceInfo.setValue(context, "level", "13", false));
		assertEquals("12", MyDeviceInfo.getValue(context, "level"));
		assertTrue(MyDeviceInfo.setValue(context, "level", "13", true));
		assertEquals("13", MyDeviceInfo.getValue(context, "level"));
		// The key that holds the identifier is reserved: setValue refuses it even with overwrite.
		assertFalse(MyDeviceInfo.setValue(context, "com.gzzhongw.groupAKDevice", "x", true));

		MyDeviceInfo.setIdentifier(context, "imei1##pw");
		// setIdentifier without a flag keeps the first identifier; passing true replaces it.
		MyDeviceInfo.setIdentifier(context, "imei2##pw");
		assertEquals("imei1##pw", MyDeviceInfo.getIdentifier(context));
		MyDeviceInfo.setIdentifier(context, "imei2##pw", true);
		assertEquals("imei2##pw", MyDeviceInfo.getIdentifier(context));

		Map<String, ?> stored = context.getSharedPreferences("share_data", Context.MODE_PRIVATE).getAll();
		String hex = (String) stored.get(md5("level"));
		// Sixteen upper-case hex digits are eight bytes, so the stored value is cipher output, not
		// the plain "13".
		assertTrue(hex, hex.matches("[0-9A-F]{16}"));
		assertTrue(stored.containsKey(md5("com.gzzhongw.groupAKDevice")));
		// Keys are stored only as their MD5, never as plain text.
		assertNull(stored.get("level"));
	}
}
