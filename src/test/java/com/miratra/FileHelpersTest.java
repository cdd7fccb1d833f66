/*
 * Exercises MyUtility's stand-alone helpers and MapFile against files created in the app's files
 * directory. Unzipping is checked for keep versus overwrite, nested paths, an entry named with
 * "..", and native progress and finish callbacks read back through GameHost.engine. Image scaling
 * and verification run on real PNG and JPEG bytes, which is why the class uses native graphics.
 * URL and string parsing are checked against their edge rules, as are network state from a
 * shadowed ConnectivityManager and MapFile's on-disk form.
 */
package com.miratra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.game.GameHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyUtility's file, image, URL and network helpers, and MapFile, on files made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileHelpersTest {

	/**
	 * All files live under the Robolectric application's files directory, so each test writes into
	 * a sandbox of its own.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final File dir = context.getFilesDir();

	/**
	 * Passing null content writes no bytes, which gives a directory entry when the name ends in
	 * "/".
	 */
	private static void zipEntry(ZipOutputStream zip, String name, String content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		if (content != null) {
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		zip.closeEntry();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void upZipFileUnpacksKeepsOrOverwritesAndSkipsParentPaths() throws Exception {
		GameHost.launch();
		File zipFile = new File(dir, "pack.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			zipEntry(zip, "res/", null);
			zipEntry(zip, "res/a.txt", "new a");
			// No entry exists for res/sub, so unpacking has to create missing parent directories
			// itself.
			zipEntry(zip, "res/sub/b.txt", "b");
			// An entry that climbs out of the target with ".."; the check below shows it does not
			// land next to the out folder.
			zipEntry(zip, "../evil.txt", "evil");
		}
		File out = new File(dir, "out");
		// Pre-creates a.txt with old content, so the two flag sets below can be told apart by what
		// survives.
		new File(out, "res").mkdirs();
		Files.write(new File(out, "res/a.txt").toPath(), "old a".getBytes(StandardCharsets.UTF_8));
		// With flags false, false, true an existing file is kept: a.txt still reads "old a"
		// afterward.
		assertTrue(MyUtility.upZipFile(zipFile.getPath(), out.getPath(), false, false, true));
		assertEquals("old a", read(new File(out, "res/a.txt")));
		assertEquals("b", read(new File(out, "res/sub/b.txt")));
		assertFalse(new File(dir, "evil.txt").exists());
		assertTrue(GameHost.engine().contains("nativeUnzipFinishCallback(true, success)"));
		// The archive has four entries, so one finished entry is 1/4 = 0.25.
		assertTrue(GameHost.engine().contains("nativeUnzipProgressCallback(0.25)"));

		// With flags true, true, false the same archive replaces a.txt with the archived "new a".
		assertTrue(MyUtility.upZipFile(zipFile.getPath(), out.getPath(), true, true, false));
		assertEquals("new a", read(new File(out, "res/a.txt")));
		// A missing archive returns false and reports the reason through the finish callback.
		assertFalse(MyUtility.upZipFile(new File(dir, "none.zip").getPath(), out.getPath(), true, false, true));
		assertTrue(GameHost.engine().contains("nativeUnzipFinishCallback(false, zipFile not exist)"));
	}

	@Test
	public void scaleImageKeepsAspectUnlessNoClipAndRejectsBadInput() throws Exception {
		GameHost.launch();
		// A 400x200 source, a 2:1 ratio that makes the aspect handling visible.
		Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLUE);
		File original = new File(dir, "orig.png");
		try (FileOutputStream out = new FileOutputStream(original)) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(MyUtility.verifyBitmap(original.getPath()));
		File png = new File(dir, "thumb.png");
		// Fitting 400x200 into 100x100 with the flag off keeps the ratio: the width limits, giving
		// 100 wide by 400/200 = 2 times smaller, 50 high.
		assertTrue(MyUtility.scaleImage(original.getPath(), 100, 100, false, png.getPath()));
		Bitmap thumb = BitmapFactory.decodeFile(png.getPath());
		assertEquals(100, thumb.getWidth());
		assertEquals(50, thumb.getHeight());
		File jpg = new File(dir, "thumb.jpg");
		// With the flag on the output fills the requested height of 100 instead of stopping at 50.
		assertTrue(MyUtility.scaleImage(original.getPath(), 100, 100, true, jpg.getPath()));
		byte[] jpeg = Files.readAllBytes(jpg.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the .jpg target holds JPEG data.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(100, BitmapFactory.decodeFile(jpg.getPath()).getHeight());

		// A width of 4 is refused, with the source and target otherwise the same as before.
		assertFalse(MyUtility.scaleImage(original.getPath(), 4, 100, false, png.getPath()));
		File text = new File(dir, "note.png");
		// Text saved under a .png name fails verification and scaling, yet reads back unchanged as
		// a string.
		assertTrue(MyUtility.saveFileStr(text.getPath(), "not an image"));
		assertFalse(MyUtility.verifyBitmap(text.getPath()));
		assertFalse(MyUtility.scaleImage(text.getPath(), 100, 100, false, png.getPath()));
		assertFalse(MyUtility.scaleImage(new File(dir, "none.png").getPath(), 100, 100, false, png.getPath()));
		assertEquals("not an image", MyUtility.readFileStr(text.getPath()));
		// A missing file reads as an empty string rather than throwing.
		assertEquals("", MyUtility.readFileStr(new File(dir, "none.txt").getPath()));

		// The true flag recycles the source bitmap; the bytes still decode to the full 400 width,
		// so nothing is scaled.
		byte[] bytes = MyUtility.bmpToByteArray(source, true);
		assertTrue(source.isRecycled());
		assertEquals(400, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
	}

	@Test
	public void urlsJsonAndSmallValues() throws Exception {
		// The fragment's a=2 replaces the query's a=1, %20 is decoded to a space, and the bare
		// keys c and d map to empty strings.
		Bundle params = MyUtility.parseUrl("http://h.example/p?a=1&b=x%20y&c#a=2&d");
		assertEquals("2", params.getString("a"));
		assertEquals("x y", params.getString("b"));
		assertEquals("", params.getString("c"));
		assertEquals("", params.getString("d"));
		assertTrue(MyUtility.parseUrl("not a url").isEmpty());
		// Only the text between the first and second "=" is kept as the value here.
		assertEquals("b", MyUtility.decodeUrl("a=b=c").getString("a"));

		// The separator is a regular expression, hence the escaped pipe. Unlike decodeUrl, b keeps
		// everything after its first "=".
		JSONObject json = MyUtility.string2JSON("a=1|b=x=y|c|d=4", "\\|");
		assertEquals("1", json.getString("a"));
		assertEquals("x=y", json.getString("b"));
		// d=4 comes after the bare piece c and is not in the result.
		assertFalse(json.has("d"));

		// Dips are multiplied by the display density and rounded, so the result matches whatever
		// density the configuration gives.
		assertEquals(Math.round(3 * context.getResources().getDisplayMetrics().density), MyUtility.convertDipsToPixels(context, 3));
		// The prefix is followed by 13 digits, and a null prefix leaves only the digits.
		assertTrue(MyUtility.buildTransaction("pic").matches("pic\\d{13}"));
		assertTrue(MyUtility.buildTransaction(null).matches("\\d{13}"));
		// The signature string carries the package name between semicolons.
		assertTrue(MyUtility.getInstalledPackageSignature(context).contains(";com.myxy;"));
	}

	@Test
	public void wifiAndReachability() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected and available Wi-Fi counts as both Wi-Fi and reachable.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(MyUtility.isWifi(context));
		assertTrue(MyUtility.networkReachable(context));
		// A connected mobile network marked unavailable counts as neither.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.CONNECTED));
		assertFalse(MyUtility.isWifi(context));
		assertFalse(MyUtility.networkReachable(context));
		// No active network at all also gives false for both, rather than an exception.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(MyUtility.isWifi(context));
		assertFalse(MyUtility.networkReachable(context));
	}

	@Test
	public void mapFileKeepsValuesEncryptedAndReadsADamagedFileAsEmpty() throws Exception {
		// Directory and name given separately, with the trailing slash included; the single-path
		// constructor below opens the same file.
		MapFile map = new MapFile(dir.getPath() + "/", "state.map");
		assertTrue(map.isEmptyFile());
		map.insertValueAndSave("rangestart", "4096");
		map.insertValueAndSave("name", "语音");
		String stored = read(new File(dir, "state.map"));
		// Keys and values are saved encoded: neither the key nor its value appears as plain text
		// in the file.
		assertFalse(stored.contains("rangestart") || stored.contains("4096"));
		// Reloading from disk returns both values, including non-ASCII text.
		MapFile again = new MapFile(new File(dir, "state.map").getPath());
		assertFalse(again.isEmptyFile());
		assertEquals("4096", again.getValue("rangestart"));
		assertEquals("语音", again.getValue("name"));
		assertTrue(again.containKey("name"));
		again.deleteTheFile();
		assertFalse(new File(dir, "state.map").exists());

		// Content that cannot be decoded is read as an empty map rather than failing.
		Files.write(new File(dir, "bad.map").toPath(), "garbage!".getBytes(StandardCharsets.UTF_8));
		MapFile damaged = new MapFile(dir.getPath() + "/", "bad.map");
		assertTrue(damaged.isEmptyFile());
		assertEquals(null, damaged.getValue("rangestart"));
		// Lines are joined with their line breaks dropped: "a\nb\nc" becomes "abc".
		assertEquals("abc", MyUtility.convertStreamToString(new ByteArrayInputStream("a\nb\nc".getBytes())));
	}
}
