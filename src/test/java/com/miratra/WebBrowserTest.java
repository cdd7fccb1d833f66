/*
 * Drives the in-game web browser in both its forms: a full activity, and a dialog shown over the
 * game activity. One shared check covers navigation, downloads, the title and JavaScript dialogs,
 * and a second covers the file chooser for picked, camera and cancelled results. The account and
 * pay dialogs are reached by walking their view trees by child index, so the assertions depend on
 * that layout. Every test must call GameHost.launch first, because the external-link intent is
 * read from the activity GameActivity.getContext returns. setUp registers a media provider before
 * each test for the camera path.
 */
package com.miratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.GameActivity;
import com.game.GameHost;
import com.mellerel.common.bean.AccountInfo;
import com.mellerel.superutil.ChooseAccountDialog;
import com.mellerel.superutil.PayWebDialog;
import com.myxy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-game web browser (activity and dialog), its file chooser, and the SDK's account and pay dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

	/**
	 * The page every browser opens; its origin also becomes the title of the JavaScript alert.
	 */
	private static final String URL = "http://news.game.example/page?a=1";

	/**
	 * Runs posted main-thread work so dialog button handlers finish before the result is read.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The same boolean drives both the navigation bar and the toolbar. origFPS is the value the
	 * browser reports back to the engine on close.
	 */
	private static MyWebBrowserActivity open(boolean bars) {
		Intent intent = new Intent().putExtra("url", URL).putExtra("navBarOn", bars).putExtra("toolBarOn", bars)
				.putExtra("hideCloseBtn", false).putExtra("origFPS", 30);
		return Robolectric.buildActivity(MyWebBrowserActivity.class, intent).setup().get();
	}

	/**
	 * Holds the answer a page would receive. confirmed stays null until the dialog answers, so
	 * checking it unanswered throws instead of passing.
	 */
	private static final class Result {
		Boolean confirmed;
		/**
		 * The JsResult constructor takes a receiver that confirm or cancel call back with the
		 * outcome.
		 */
		final JsResult js = new JsResult(r -> confirmed = r.getResult());
	}

	/** Checks what every page of the browser does; root is the activity's or the dialog's web_browser layout. */
	private static void checkBrowser(View root, Activity host) throws Exception {
		WebView web = root.findViewById(R.id.webshow);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(URL, shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Two history entries give the WebView something to go back and forward to, so each button
		// click is counted once.
		shadow.pushEntryToHistory("http://a.example/");
		shadow.pushEntryToHistory("http://b.example/");
		root.findViewById(R.id.BackBtn).performClick();
		root.findViewById(R.id.ForwardBtn).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		// A later load followed by refresh: reload is counted, and the last loaded page stays the
		// later one.
		web.loadUrl("http://other.example/");
		root.findViewById(R.id.RefrashBtn).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		assertEquals("http://other.example/", shadow.getLastLoadedUrl());
		// The external-browser button opens the original page rather than the current one, and
		// starts it from the game activity.
		root.findViewById(R.id.BrowserBtn).performClick();
		ShadowActivity game = shadowOf((Activity) GameActivity.getContext());
		assertEquals(URL, game.getNextStartedActivity().getDataString());
		// An ordinary download link is handed to the host activity as the data of a started
		// intent.
		shadow.getDownloadListener().onDownloadStart("http://dl.example/a.apk", "ua", "", "application/octet-stream", 10);
		assertEquals("http://dl.example/a.apk", shadowOf(host).getNextStartedActivity().getDataString());
		// With this on, starting an intent no activity resolves would throw, so the blob download
		// must not lead to such a start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadow.getDownloadListener().onDownloadStart("blob:http://news.game.example/1", "ua", "", "image/png", 10);
		// Switched back off, so the rest of the test is not affected.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		WebChromeClient chrome = shadow.getWebChromeClient();
		chrome.onReceivedTitle(web, "News");
		assertEquals("News", ((TextView) root.findViewById(R.id.WebTitle)).getText().toString());
		Result confirm = new Result();
		// A confirm dialog shows the page's message with both buttons; pressing positive answers
		// true.
		chrome.onJsConfirm(web, URL, "sure?", confirm.js);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("sure?", shadowOf(ask).getMessage().toString());
		assertTrue(ask.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(confirm.confirmed);
		Result alert = new Result();
		chrome.onJsAlert(web, URL, "hello", alert.js);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// An alert is titled with the page's origin, scheme and host without path or query, and
		// pressing positive confirms it.
		assertEquals("http://news.game.example", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(alert.confirmed);
	}

	/** Taps an input type=file as the system WebView reports it: onShowFileChooser with its params. */
	private static void openFileChooser(View root, ValueCallback<Uri[]> callback, String accept, boolean capture) {
		WebView web = root.findViewById(R.id.webshow);
		// Only mode, accept type and capture carry values; the rest return null.
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[] {accept}; }
			@Override public boolean isCaptureEnabled() { return capture; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return null; }
		};
		// Returning true means the browser has taken the callback and will answer it exactly once.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
	}

	/** What the page's file input received, one chosen Uri or null each time. */
	private static ValueCallback<Uri[]> into(List<Uri> got) {
		return uris -> got.add(uris == null ? null : uris[0]);
	}

	/**
	 * Found by position, as the last child of the background layout; adding a view after it would
	 * change what this returns.
	 */
	private static View closeButton(View root) {
		ViewGroup bg = root.findViewById(R.id.RelativeLayout_bg);
		return bg.getChildAt(bg.getChildCount() - 1);
	}

	@Test
	public void activityBrowsesAndClosesWithItsFps() throws Exception {
		GameHost.launch();
		MyWebBrowserActivity browser = open(true);
		View root = browser.findViewById(R.id.RelativeLayout_bg);
		checkBrowser(root, browser);
		// Closing finishes the activity and gives the engine the original frame rate of 30.
		closeButton(root).performClick();
		assertTrue(browser.isFinishing());
		assertTrue(GameHost.engine().contains("nativeWebBrowserCloseClick(30)"));

		MyWebBrowserActivity bare = open(false);
		// With both bars off, the top and bottom layouts are gone, and the back key alone closes
		// the browser.
		assertEquals(View.GONE, bare.findViewById(R.id.MyLayout_top).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.MyLayout_bottom).getVisibility());
		bare.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(bare.isFinishing());
	}

	/** The device's media store, which Android asks to scan a camera file handed to another app. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Answers every call the same way, whatever the method: a Bundle holding one media Uri
			// under EXTRA_STREAM.
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The remaining operations are never asked for here and return nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Registered before each test under the media store's authority, so calls to it reach this
	 * provider.
	 */
	@org.junit.Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Test
	public void activityFileChooserPickCameraAndCancel() throws Exception {
		GameHost.launch();
		final List<Uri> got = new ArrayList<Uri>();
		MyWebBrowserActivity browser = open(true);
		View root = browser.findViewById(R.id.RelativeLayout_bg);
		openFileChooser(root, into(got), "image/*", false);
		// A plain image input opens a chooser for result, with request code 40001, wrapping an
		// intent typed with the accept type.
		ShadowActivity.IntentForResult chooser = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(40001, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri picked = Uri.parse("content://media/images/7");
		// receiveResult matches the result to the request by its intent, and the picked Uri
		// reaches the page's callback.
		shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(Arrays.asList(picked), got);

		// With capture on, the camera is asked for directly instead of a chooser.
		openFileChooser(root, into(got), "image/*", true);
		ShadowActivity.IntentForResult camera = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera returns no data, so the browser answers with the file it prepared for the
		// photo.
		shadowOf(browser).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		File photo = new File(got.get(1).getPath());
		assertEquals("file", got.get(1).getScheme());
		// That file has the file scheme and a name of zw_, fourteen digits and .jpg, and it exists
		// on disk.
		assertTrue(photo.getName().matches("zw_\\d{14}\\.jpg") && photo.exists());

		openFileChooser(root, into(got), "*/*", false);
		ShadowActivity.IntentForResult other = shadowOf(browser).getNextStartedActivityForResult();
		// A cancelled pick still answers the page, with null, so the input is released.
		shadowOf(browser).receiveResult(other.intent, Activity.RESULT_CANCELED, null);
		assertNull(got.get(2));
	}

	@Test
	public void dialogBrowsesInsideTheGameAndClosesWithItsFps() throws Exception {
		GameActivity game = GameHost.launch().get();
		// Asks for a width of 100000, a height of 300 and a close frame rate of 45.
		MyWebBrowserDialog dialog = new MyWebBrowserDialog(game, URL, 100000, 300, true, true, 45, false);
		dialog.show();
		View root = dialog.findViewById(R.id.RelativeLayout_bg);
		// A width larger than the display is capped to the display's width, while the height is
		// used as given.
		assertEquals(game.getWindowManager().getDefaultDisplay().getWidth(), dialog.getWindow().getAttributes().width);
		assertEquals(300, dialog.getWindow().getAttributes().height);
		// Here both the external-browser intent and the download intent come from the game
		// activity, in that order, from one queue.
		checkBrowser(root, game);

		final List<Uri> got = new ArrayList<Uri>();
		openFileChooser(root, into(got), "image/*", false);
		// The dialog has no activity of its own, so the chooser is started from, and answered
		// through, the game activity.
		ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/images/9");
		shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(Arrays.asList(picked), got);

		// Back closes the dialog and reports its own frame rate of 45.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertTrue(GameHost.engine().contains("nativeWebBrowserCloseClick(45)"));
	}

	@Test
	public void accountDialogReportsTheTappedAccount() {
		GameActivity game = GameHost.launch().get();
		final List<String> chosen = new ArrayList<String>();
		ChooseAccountDialog accounts = new ChooseAccountDialog(game,
				Arrays.asList(new AccountInfo("alt-1"), new AccountInfo("alt-2")), info -> chosen.add(info.getUser_name()));
		accounts.show();
		// The list is the second child of the first layout inside the dialog's content view.
		android.widget.ListView list = (android.widget.ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(1);
		assertEquals(2, list.getAdapter().getCount());
		// The row is built straight from the adapter, so the click handler must sit on the row
		// view itself.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("alt-2", ((TextView) row).getText().toString());
		// Tapping the second row passes its account to the callback, and only that one.
		row.performClick();
		assertEquals(Arrays.asList("alt-2"), chosen);
	}

	@Test
	public void payDialogLoadsThePageAndHandsPayLinksToApps() {
		GameActivity game = GameHost.launch().get();
		final List<String> closed = new ArrayList<String>();
		// The constructor shows the dialog itself; nothing calls show.
		new PayWebDialog(game, "http://pay.game.example/order/1", 2, () -> closed.add("close"));
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		ViewGroup page = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) page.getChildAt(0);
		assertEquals("http://pay.game.example/order/1", shadowOf(web).getLastLoadedUrl());
		// The page loads with a fixed Referer header, the value asserted here.
		assertEquals("https://pay.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
		// Passing 2 leaves the second child visible; the later dialog, given 1, has it gone.
		assertEquals(View.VISIBLE, page.getChildAt(1).getVisibility());

		GameHost.installViewer(new ComponentName("com.alipay", "com.alipay.Pay"), "alipays");
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// A link with a custom pay scheme is handled by the dialog and opened in the installed app
		// as the data of a started intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?x=1"));
		assertEquals("alipays://platformapi/startapp?x=1", shadowOf(game).getNextStartedActivity().getDataString());
		// An http link also returns true, yet starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://pay.game.example/next"));
		assertNull(shadowOf(game).getNextStartedActivity());

		// The third child closes: it calls the close callback and dismisses the dialog.
		page.getChildAt(2).performClick();
		assertEquals(Arrays.asList("close"), closed);
		assertFalse(shown.isShowing());

		// A null close callback is allowed.
		new PayWebDialog(game, "http://pay.game.example/order/2", 1, null);
		android.app.Dialog second = ShadowDialog.getLatestDialog();
		ViewGroup page2 = (ViewGroup) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0);
		WebView web2 = (WebView) page2.getChildAt(0);
		assertEquals(View.GONE, page2.getChildAt(1).getVisibility());
		android.webkit.WebViewClient client2 = shadowOf(web2).getWebViewClient();
		// No viewer was installed for this scheme, so after the main looper runs, a toast shows
		// the asserted text and the dialog is dismissed.
		assertTrue(client2.shouldOverrideUrlLoading(web2, "weixin://wap/pay?prepay=1"));
		idle();
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertFalse(second.isShowing());
	}
}
