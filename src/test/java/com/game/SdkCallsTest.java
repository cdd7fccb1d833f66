/*
 * Robolectric tests of the calls the native game makes into the SDK through GameActivity's static
 * methods, and of the answers sent back. Tests idle the main looper after each call before reading
 * results. Answers to the game are read from GameHost.engine() as nativeSDKResultCallback(...)
 * text wrapping a JSON object with type and code. What reached the SDK layer is read from
 * GameHost.sdk() as name[argument]. Login state comes from SuperHelper.geApi(), which tests sign
 * in, sign out or mark as paid.
 */
package com.game;

import android.app.AlertDialog;
import android.os.Looper;

import com.mellerel.presenter.SuperHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native game's SDK calls through GameActivity, JniMgr, SDKMgr and CallbackReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

	/**
	 * An order in the form the game sends it: price 6 and roleLevel 12 are numbers, and orderid
	 * and extension are mapped into the SDK order checked below.
	 */
	private static final String ORDER = "{\"roleID\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":12,\"serverID\":\"3\","
			+ "\"serverName\":\"S3\",\"extension\":\"ext-9\",\"productId\":\"p60\",\"productName\":\"60 gems\","
			+ "\"productDesc\":\"gems\",\"price\":6,\"ratio\":10,\"orderid\":\"o-1\",\"payNotifyUrl\":\"http://x/n\","
			+ "\"coinNum\":60,\"vip\":\"0\",\"PartyName\":\"P\"}";

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastEngine() {
		List<String> engine = GameHost.engine();
		// Gives an empty string when nothing reached the engine, so equals and contains checks
		// fail instead of throwing.
		return engine.isEmpty() ? "" : engine.get(engine.size() - 1);
	}

	private static String lastSdk() {
		List<String> sdk = GameHost.sdk();
		return sdk.get(sdk.size() - 1);
	}

	private static void login(String user) {
		// The token is tok- plus the user id, which the login answer is checked against.
		SuperHelper.geApi().signIn(user, "tok-" + user);
		// With an account signed in, initSDK completes a login and reports it to the game.
		GameActivity.initSDK("");
		idle();
	}

	/**
	 * which is an AlertDialog button constant such as BUTTON_POSITIVE.
	 */
	private static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	@Test
	public void loginResultBeforeAndAfterLogin() throws Exception {
		GameHost.launch();
		// -2 means no login has happened yet, and isInvalidSDK gives -1 while logged out.
		assertEquals(-2, new JSONObject(GameActivity.loginResultSDK()).getInt("code"));
		assertEquals(-1, GameActivity.isInvalidSDK());
		login("u1");
		// The token field is itself a JSON string, so its quotes arrive escaped inside the outer
		// JSON; platformId is empty.
		assertEquals("nativeSDKResultCallback({\"type\":\"login\",\"code\":\"0\",\"token\":"
				+ "\"{\\\"token\\\":\\\"tok-u1\\\",\\\"super_user_id\\\":\\\"u1\\\",\\\"platformId\\\":\\\"\\\"}\"})", lastEngine());
		JSONObject ret = new JSONObject(GameActivity.loginResultSDK());
		assertEquals(0, ret.getInt("code"));
		assertEquals("tok-u1", ret.getString("token"));
		assertEquals("u1", ret.getString("super_user_id"));
		// isInvalidSDK gives 0 once a login is held.
		assertEquals(0, GameActivity.isInvalidSDK());
	}

	@Test
	public void loginWithNoAccountFails() throws Exception {
		GameHost.launch();
		// GameHost.launch signed the account out, so this login fails.
		GameActivity.initSDK("");
		idle();
		// Strips the callback wrapper to parse the JSON inside.
		JSONObject msg = new JSONObject(lastEngine().replaceFirst("^nativeSDKResultCallback\\((.*)\\)$", "$1"));
		assertEquals("login", msg.getString("type"));
		assertEquals("-1", msg.getString("code"));
		assertTrue(msg.has("msg"));
		// A failed login gives -1, distinct from -2 for a login never tried.
		assertEquals(-1, new JSONObject(GameActivity.loginResultSDK()).getInt("code"));
	}

	@Test
	public void pendingInitSendsInitThenLogin() {
		GameHost.launch();
		// An SDK not yet initialised and a channel still needing init hold the login back.
		com.sdk.SDKMgr.getInstance().mIsInit = false;
		com.sdk.SDKMgr.isNeedInitChannel = true;
		SuperHelper.geApi().signIn("u2", "t2");
		GameActivity.initSDK("");
		idle();
		// While the channel init is pending, nothing reaches the game.
		assertTrue(GameHost.engine().isEmpty());
		com.sdk.SDKMgr.isNeedInitChannel = false;
		// Four seconds of looper time let the delayed retry run now that the flag is clear; init
		// is reported first, then login.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		List<String> engine = GameHost.engine();
		assertEquals("nativeSDKResultCallback({\"type\":\"init\",\"code\":\"0\"})", engine.get(0));
		assertTrue(engine.get(1).startsWith("nativeSDKResultCallback({\"type\":\"login\",\"code\":\"0\""));
	}

	@Test
	public void logoutAndSwitchAccountDropTheLogin() throws Exception {
		GameHost.launch();
		login("u1");
		GameActivity.logoutSDK();
		idle();
		// Logout answers code 0 and drops the stored login result.
		assertEquals("nativeSDKResultCallback({\"type\":\"logout\",\"code\":\"0\",\"msg\":\"注销成功\"})", lastEngine());
		assertEquals(-2, new JSONObject(GameActivity.loginResultSDK()).getInt("code"));
		assertEquals(-1, GameActivity.isInvalidSDK());

		login("u1");
		// Switching account also logs out and clears the login result.
		GameActivity.switchAccount("");
		idle();
		assertTrue(lastEngine().contains("\"type\":\"logout\",\"code\":\"0\""));
		assertEquals(-2, new JSONObject(GameActivity.loginResultSDK()).getInt("code"));
	}

	@Test
	public void sdkSideLogoutStartsANewLogin() throws Exception {
		GameHost.launch();
		login("u1");
		// The logout comes from a thread other than the main one.
		Thread sdk = new Thread(SuperHelper.geApi()::pressLogout);
		sdk.start();
		sdk.join();
		// The login result is already cleared on that thread, before the main looper runs.
		assertEquals(-2, new JSONObject(GameActivity.loginResultSDK()).getInt("code"));
		idle();
		List<String> engine = GameHost.engine();
		// Once the looper runs, the game gets a logout and then a fresh login answer, and the
		// SDK's last call is a new login.
		assertTrue(engine.get(engine.size() - 2).contains("\"type\":\"logout\",\"code\":\"0\""));
		assertTrue(lastEngine().contains("\"type\":\"login\""));
		assertTrue(lastSdk().startsWith("login"));
	}

	@Test
	public void payBuildsTheOrderAndGetsTheUnpaidAnswer() throws Exception {
		GameHost.launch();
		login("u1");
		GameActivity.paySDK(ORDER);
		idle();
		// The SDK call is logged as pay[...]; the brackets are stripped to read the order JSON.
		JSONObject order = new JSONObject(lastSdk().replaceFirst("^pay\\[(.*)\\]$", "$1"));
		// price becomes money and count is fixed at 1; roleLevel 12 becomes the string "12",
		// extension becomes the remark, and orderid the game order number.
		assertEquals(6, order.getInt("money"));
		assertEquals(1, order.getInt("count"));
		assertEquals("12", order.getString("role_level"));
		assertEquals("ext-9", order.getString("remark"));
		assertEquals("o-1", order.getString("game_order_sn"));
		// An account not marked paid yields code -1 with an error text.
		assertEquals("nativeSDKResultCallback({\"type\":\"pay\",\"code\":\"-1\",\"err\":\"未支付\"})", lastEngine());

		SuperHelper.geApi().setPaid(true);
		GameActivity.paySDK(ORDER);
		idle();
		// Once marked paid, the same order answers code 0 with no error.
		assertEquals("nativeSDKResultCallback({\"type\":\"pay\",\"code\":\"0\"})", lastEngine());
	}

	@Test
	public void payWhenLoggedOutLogsInInstead_missingKeySendsNothing() {
		GameHost.launch();
		// Paying while signed out starts a login instead of a payment.
		GameActivity.paySDK(ORDER);
		idle();
		assertTrue(lastSdk().startsWith("login"));
		assertTrue(lastEngine().contains("\"type\":\"login\""));

		login("u1");
		int before = GameHost.engine().size();
		// Renaming orderid to order makes the order incomplete: nothing goes to the game and no
		// pay call is made.
		GameActivity.paySDK(ORDER.replace("\"orderid\"", "\"order\""));
		idle();
		assertEquals(before, GameHost.engine().size());
		assertFalse(lastSdk().startsWith("pay"));
	}

	@Test
	public void roleDataReachesTheSdk() throws Exception {
		GameHost.launch();
		// dataType is filled in by String.format; serverID is a number here, while ORDER sends it
		// as a string.
		String role = "{\"roleID\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"5\",\"serverID\":3,\"serverName\":\"S3\","
				+ "\"roleCreateTime\":111,\"roleLevelUpTime\":222,\"vip\":\"0\",\"PartyName\":\"P\",\"moneyNum\":9,\"dataType\":%d}";
		// postInfoSDK answers synchronously with code 0; the SDK call is posted and appears only
		// after idling.
		JSONObject ret = new JSONObject(GameActivity.postInfoSDK(String.format(role, 2)));
		assertEquals(0, ret.getInt("code"));
		assertEquals("账号有效", ret.getString("msg"));
		idle();
		JSONObject info = new JSONObject(lastSdk().replaceFirst("^setData\\[(.*)\\]$", "$1"));
		// dataType 2 is sent as createrole, with roleCreateTime as the time.
		assertEquals("createrole", info.getString("role_type"));
		assertEquals("111", info.getString("role_time"));
		// vip "0" arrives at the SDK as "1", and the numeric serverID 3 arrives as the string "3".
		assertEquals("1", info.getString("vip"));
		assertEquals("3", info.getString("service_id"));
		GameActivity.postInfoSDK(String.format(role, 4));
		idle();
		info = new JSONObject(lastSdk().replaceFirst("^setData\\[(.*)\\]$", "$1"));
		// dataType 4 is sent as levelup, with roleLevelUpTime as the time.
		assertEquals("levelup", info.getString("role_type"));
		assertEquals("222", info.getString("role_time"));
	}

	@Test
	public void canEnterAnswersAndRemembers() {
		GameHost.launch();
		GameActivity.canEnter("{\"serverID\":\"7\",\"serverName\":\"S7\"}");
		idle();
		// Valid server JSON answers code 0, and canEnterResult then returns "1".
		assertEquals("nativeSDKResultCallback({\"type\":\"canEnterResult\",\"code\":\"0\"})", lastEngine());
		assertEquals("1", GameActivity.canEnterResult());
		GameActivity.canEnter("not json");
		idle();
		// Text that does not parse answers -1, and the remembered result becomes "0".
		assertEquals("nativeSDKResultCallback({\"type\":\"canEnterResult\",\"code\":\"-1\"})", lastEngine());
		assertEquals("0", GameActivity.canEnterResult());
	}

	@Test
	public void exitDialogCancelKeepsTheGame_backKeyConfirmTerminates_exitGameFinishes() {
		ActivityController<GameActivity> game = GameHost.launch();
		GameActivity.exitSDK();
		idle();
		// Cancelling the exit dialog keeps the activity running.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.get().isFinishing());

		// A back press opens the same kind of confirmation rather than finishing at once.
		game.get().onBackPressed();
		idle();
		assertFalse(game.get().isFinishing());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Confirming asks the native side to terminate, passing false.
		assertEquals("nativeTerminateGame(false)", lastEngine());

		// exitGame returns an empty string and finishes the activity directly, with no dialog.
		assertEquals("", GameActivity.exitGame(""));
		assertTrue(game.get().isFinishing());
	}

	@Test
	public void storesOpenWithTheirTypeAndTopUpReportsToTheGame() {
		GameHost.launch();
		String[] types = {"GMStore", "SuperDiscount"};
		for (String type : types) {
			if (type.equals("GMStore")) {
				GameActivity.openGMStore("");
			} else {
				GameActivity.openSuperDiscount("");
			}
			idle();
			// The dialog title is the store type.
			assertEquals(type, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
			clickDialog(AlertDialog.BUTTON_POSITIVE);
			String name = type.equals("GMStore") ? "openGMStore" : "openSuperDiscount";
			// Confirming reports code 0 under the opener's method name.
			assertEquals("nativeSDKResultCallback({\"type\":\"" + name + "\",\"code\":\"0\"})", lastEngine());
		}
		GameActivity.openResourcesStore("");
		idle();
		AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ResourcesStore", shadowOf(store).getTitle().toString());
		// The resources store dialog shows no confirm button.
		assertFalse(store.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
	}
}
