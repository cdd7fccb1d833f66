/*
 * Static helpers for an Android app that runs on the Cocos2d-x engine. They cover dp-to-pixel
 * conversion, parsing URL parameters into Bundles, network checks, checking and rescaling bitmaps,
 * text and stream I/O, reflective calls, background HTTP requests, zip extraction, storage checks
 * and listing the certificates of installed packages. The class keeps no mutable state, so each
 * method works alone. Within the class, parseUrl relies on decodeUrl, and scaleImage relies on
 * isExisted and verifyBitmap before it decodes anything. Several methods report back to the engine
 * through Cocos2dxHelper log, progress, finish and exit-dialog calls.
 */
package com.miratra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.myxy.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class MyUtility {

	//density-independent(dp) = > Pixel
	public static int convertDipsToPixels(Context context, float dipValue) {
		// Density is the number of pixels per dp. With density 2.0 and 3.3 dp the product is 6.6,
		// which Math.round turns into 7 pixels.
		final float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(dipValue * scale);
	}

	/**
	 * Query parameters go in first, then fragment parameters are merged over them, so a key found
	 * in both keeps its fragment value. A malformed URL gives an empty Bundle. A URL with no query
	 * or no fragment passes null, which decodeUrl treats as empty.
	 */
	public static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}

	/**
	 * Each pair is split on "=", and only the first two pieces are used. "a=1&b" gives a:"1" and
	 * b:"". "k=x=y" keeps only k:"x". A key that repeats ends with its last value. A null input
	 * gives an empty Bundle.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				params.putString(URLDecoder.decode(v[0]),
						v.length > 1 ? URLDecoder.decode(v[1]) : "");
			}
		}
		return params;
	}

	/**
	 * This is the logcat tag that log() writes under.
	 */
	final static String TAG = "System.out";

	private static boolean isExisted(File file) {
		if (file == null || file.exists() == false)
			return false;
		return true;
	}

	/**
	 * The result is false when there is no active network. It is true only when the active
	 * network's type is TYPE_WIFI.
	 */
	public static boolean isWifi(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

		boolean isWiFi = false;
		if (activeNetwork != null) {
			isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		}

		return isWiFi;
	}

	/**
	 * Any exception during the lookup is logged to the engine, and the method then returns false.
	 * The final result is logged on every call.
	 */
	public static boolean networkReachable(Context ctx) {
		boolean bIsReachable = false;

		try {
			ConnectivityManager manager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (null != networkInfo) {
				bIsReachable = networkInfo.isAvailable();
			}
		} catch (Exception e) {
			Cocos2dxHelper.nativeLogToEngine("Fail to check network status "
					+ e.toString());
		}

		Cocos2dxHelper.nativeLogToEngine("NetWork reachable " + bIsReachable);
		return bIsReachable;
	}

	/**
	 * inJustDecodeBounds reads only the image header and allocates no pixels. The data counts as a
	 * bitmap only when both decoded dimensions are positive. The stream is always closed here, so
	 * the caller cannot reuse it.
	 */
	public static boolean verifyBitmap(InputStream inputFile) {
		boolean result = false;
		if (inputFile == null) {
			return result;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// BitmapFactory decodes more reliably from a buffered stream, so a raw stream is wrapped
		// first.
		if (!(inputFile instanceof BufferedInputStream)) {
			inputFile = new BufferedInputStream(inputFile);
		}
		BitmapFactory.decodeStream(inputFile, null, bounds);
		try {
			inputFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if ((bounds.outHeight > 0) && (bounds.outWidth > 0)) {
			result = true;
		}
		return result;
	}

	/**
	 * A missing file prints a stack trace and returns false.
	 */
	public static boolean verifyBitmap(String strFile) {
		boolean result = false;
		try {
			InputStream inputFile = new FileInputStream(strFile);
			result = verifyBitmap(inputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The method writes a resized copy of originalFile to fileDest and returns false on any
	 * rejected input or failed step. Target sizes of 4 or less and an empty destination are
	 * rejected up front. The file is read twice: once by verifyBitmap to check the header, then
	 * again to decode it in full.
	 */
	public static boolean scaleImage(String originalFile, float dstWidth,
			float dstHeight, boolean noClip, String fileDest) {
		if (originalFile == null || fileDest == null) {
			return false;
		}
		if (fileDest.length() == 0 || dstWidth <= 4 || dstHeight <= 4) {
			return false;
		}

		File f = new File(originalFile);
		if (isExisted(f) == false) {
			Cocos2dxHelper.LogToEngine("Error: scaleImage original file not exist");
			return false;
		}

		if (verifyBitmap(originalFile) == false) {
			Cocos2dxHelper.LogToEngine("Error: scaleImage not bitmap file");
			return false;
		}

		InputStream in = null;
		Bitmap original = null;

		try {
			in = new FileInputStream(f);
			original = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			Cocos2dxHelper.LogToEngine("Error: bitmap decode error");
			return false;
		}

		try {
			in.close();
			in = null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (original == null) {
			return false;
		}

		float srcWidth = original.getWidth();
		float srcHeight = original.getHeight();

		// When noClip is false, one target side is shrunk so the output keeps the source's aspect
		// ratio. Take an 800x600 source (ratio 1.33) and a 200x200 target (ratio 1.0): sd is less
		// than sw, so dstHeight becomes 200*600/800 = 150 and the output is 200x150. When noClip
		// is true, extractThumbnail fills the exact size by scaling and center-cropping.
		if (noClip == false) {
			float sw = srcWidth / srcHeight;
			float sd = dstWidth / dstHeight;
			if (sd > sw) {
				dstWidth = (dstHeight * srcWidth) / srcHeight;
			} else {
				dstHeight = (dstWidth * srcHeight) / srcWidth;
			}
		}

		// The float sizes are truncated to int here, so 150.9 becomes 150.
		Bitmap thumb = ThumbnailUtils.extractThumbnail(original, (int) dstWidth, (int) dstHeight);

		// The full-size bitmap is released as soon as the thumbnail exists, to free its pixel
		// memory.
		original.recycle();

		if (thumb == null) {
			return false;
		}

		FileOutputStream out = null;
		boolean result = false;

		try {
			out = new FileOutputStream(fileDest);
			// The format depends on whether ".png" appears anywhere in the destination path. Any
			// other path gets JPEG at quality 100.
			if (fileDest.contains(".png")) {
				thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		thumb.recycle();
		return result;
	}

	/**
	 * Lines are joined with their line breaks removed, so "a\nb" becomes "ab". The stream is
	 * decoded with the platform default charset and is closed here even when a read fails.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * getMethod finds only public methods, including inherited ones. Any failure returns null,
	 * whether the method is missing or throws, and that null looks the same as a method that
	 * returns null.
	 */
	public static final Object methodInvoke(Object object, String methodName,
			Class<?>[] typeClass, Object[] arg) {
		try {
			Method m = object.getClass().getMethod(methodName, typeClass);
			return m.invoke(object, arg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void log(String string) {
		Log.d(TAG, string);
	}

	/**
	 * The command runs in a separate process, and the method does not wait for it or read its exit
	 * status.
	 */
	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is shown right away and returned so that the caller can dismiss it.
	 */
	public static ProgressDialog showProgress(Context context,
			CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * split is a regular expression, as String.split uses. Each value is everything after the
	 * first "=", so with "&" the input "a=1&b=x=y" gives a:"1" and b:"x=y". An entry without "="
	 * makes substring throw, which ends parsing. Pairs added before that point stay in the result.
	 */
	public static JSONObject string2JSON(String str, String split) {
		JSONObject json = new JSONObject();
		try {
			String[] array = str.split(split);
			for (int i = 0; i < array.length; i++) {
				String[] keyValue = array[i].split("=");
				json.put(
						keyValue[0],
						array[i].substring(keyValue[0].length() + 1,
								array[i].length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	// if pathOrName null create a unique name by use current timeMillis
	public static String buildTransaction(String pathOrName) {
		return (pathOrName == null) ? String.valueOf(System.currentTimeMillis())
				: pathOrName + System.currentTimeMillis();
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect. Recycling right after compress
	 * is fine because the bytes are already in output.
	 */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bitmap.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The request and both listener callbacks run on a new background thread, not on the caller's
	 * thread. An exception thrown by onComplete itself also reaches onError.
	 */
	public static void normalRequest(final String url,
			final String httpBody, final String httpMethod,
			final int timeoutInSec, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String result = HttpManager.normalOpenUrl(url, httpBody,
							httpMethod, timeoutInSec);
					listener.onComplete(result);
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	//1 MB copy buffer
	final static private int BUFF_SIZE = 1024 * 1024;
	/**
	 * The method extracts every entry into outPutPath. The result is true only if the archive
	 * opened and no copy threw an IOException. The first IOException stops extraction. Existing
	 * files are kept unless isOverWriteExist is true. The engine's finish callback fires only when
	 * isNeedProgressback is set, with errorMsg set to "success" or the exception text.
	 */
	public static boolean upZipFile(String zipFilePath, String outPutPath, boolean isOverWriteExist, boolean isNeedSleep, boolean isNeedProgressback) {
		boolean result = false;
		String errorMsg = "success";

		File file = new File(zipFilePath);
		if (file.exists()) {
			File outPutDir = new File(outPutPath);
			if (!outPutDir.exists()) {
				outPutDir.mkdirs();
			}
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(file);
				result = true;
			} catch (ZipException e) {
				e.printStackTrace();
				result = false;
				Cocos2dxHelper.nativeLogToEngine("Unzip file Error:" + e.toString());
				errorMsg = e.toString();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
				Cocos2dxHelper.nativeLogToEngine("Unzip file Error:" + e.toString());
				errorMsg = e.toString();
			}

			// zipFile is null when opening failed, and its count then falls back to 0. section
			// targets about 100 progress callbacks and is clamped to at least 1. With 250 entries,
			// section is 2, so a callback fires every 2 counted entries with num/250.
			int totalEntryCount = zipFile != null ? zipFile.size(): 0;
			int section = totalEntryCount/100;
			section = (section < 1) ? 1: section;

			if (result) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				int cycleBeforeSleep = 0;
				int cycleBeforeProgress = 0;
				int num = 0;

				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						// Any entry whose name contains ".." is logged and skipped.
						if (entry.getName().contains("..")) {
							Cocos2dxHelper.nativeLogToEngine("Error: ZipEntry.getName contains ..");
							continue;
						}

						String dstPath = outPutPath + File.separator + entry.getName();
						// For a directory entry, only the directory is created. The continue
						// statements here and below bypass num++, so progress counts only entries
						// that reach the copy step.
						if (entry.isDirectory()) {
							File dirFile = new File(dstPath);
							if (!dirFile.exists()) {
								dirFile.mkdirs();
							}
							continue;
						}

						File outputFile = new File(dstPath);
						// Missing parent directories and an empty target file are created before
						// the data is streamed in.
						if (!outputFile.exists()) {
							File fileParent = outputFile.getParentFile();
							if (!fileParent.exists()) {
								fileParent.mkdirs();
							}
							outputFile.createNewFile();
						} else {
							if (isOverWriteExist == false) {
								continue;
							}
						}
						inputStream = zipFile.getInputStream(entry);
						outputStream = new FileOutputStream(outputFile);

						int bytesRead;
						byte[] buffer = new byte[BUFF_SIZE];
						// The entry is copied in 1 MB chunks until read returns no more bytes.
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, bytesRead);
						}
					} catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                        Cocos2dxHelper.nativeLogToEngine("Error: " + e.toString());
                        errorMsg = e.toString();
						// break ends the whole extraction after the first failure. The finally
						// block still closes both streams.
						break;
					} finally {
						if (null != inputStream) {
							try {
								inputStream.close();
								inputStream = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (null != outputStream) {
							try {
								outputStream.close();
								outputStream = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
                    num++;
                    if(++cycleBeforeProgress >= section){
                        float p = (float)num/totalEntryCount;
                        Cocos2dxHelper.nativeUnzipProgressCallback(p);
                        cycleBeforeProgress = 0;
                    }

                    // When pacing is requested, the loop sleeps 5 ms after every second counted
                    // entry.
                    if (isNeedSleep) {
                        if (++cycleBeforeSleep >= 2) {
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                            }
                            cycleBeforeSleep = 0;
                        }
                    }
                }
			}

            if (null != zipFile) {
                try {
                    zipFile.close();
                    zipFile = null;
                } catch (Exception e) {
                }
            }
        } else {
            Cocos2dxHelper.nativeLogToEngine("Error: zipFile not exist");
            result = false;
            errorMsg = "zipFile not exist";
        }

		if( isNeedProgressback ) {
			Cocos2dxHelper.nativeUnzipFinishCallback(result, errorMsg);
		}
		return result;
	}

    /**
     * The whole file is buffered in memory and decoded with the platform default charset. A
     * missing file or a read error returns "", which looks the same as an empty file.
     */
    public static String readFileStr(String filePath){
        String resultString = "";
        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int count = 0;
            byte[] buffer = new byte[512];
            while ((count = inputStream.read(buffer)) != -1)
            {
                os.write(buffer, 0, count);
            }

            resultString = os.toString();
            os.close();
            inputStream.close();
        }catch (FileNotFoundException e){
            return "";
        }catch (IOException ioe){
            return "";
        }

        return resultString;
    }

    /**
     * Any existing file at filePath is overwritten. The content is encoded with the platform
     * default charset. Only an IOException is caught and turned into false.
     */
    public static boolean saveFileStr(String filePath, String content){
        try{
            FileOutputStream outStream = new FileOutputStream(filePath);
            byte[] data = content.getBytes();
            outStream.write(data);
            outStream.flush();
            outStream.close();
            return true;
        }catch (IOException ie){
            ie.printStackTrace();
        }

        return false;
    }

	public static boolean checkIsExternalMemoryEnough(Context context, long needSize) {
		// The check uses external storage when the resource path does not contain the writable
		// path, and internal storage otherwise. If needSize exceeds the free space, an error
		// dialog is shown and the app exits through the engine.
		if (-1 == Cocos2dxHelper.sResourcePath.indexOf(Cocos2dxHelper.getCocos2dxWritablePath())) {
			if (needSize> Cocos2dxHelper.getAvailableExternalStorageSize()) {
				Cocos2dxHelper.showDialogAndExit(context.getResources().getString(R.string.error_msg_title), 
						context.getResources().getString(R.string.msg_sdcard_nomem) );
				return false;
			}
		} else {
			if( needSize > Cocos2dxHelper.getAvailableInternalStorageSize() ) {
				Cocos2dxHelper.showDialogAndExit(context.getResources().getString(R.string.error_msg_title), 
						context.getResources().getString(R.string.msg_internal_nomem) );
				return false;
			}
		}
		return true;
	}

	/**
	 * The method builds one line per certificate of each installed package, in the form
	 * "label;package;subjectDN;serial", each ending in "\n". A package with no signatures gets the
	 * line "label;package;;".
	 */
	public static String getInstalledPackageSignature(Context ctx){
		String packageSignatures = "";
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for(PackageInfo pi : packs){
			CharSequence cs = pi.applicationInfo.loadLabel(pm);
			String appName = cs != null? cs.toString():"";
			String appPackageName = pi.packageName != null ? pi.packageName : "";

			Signature[] sigs = pi.signatures;
			if (sigs != null && sigs.length > 0) {
				for (final Signature sig : sigs) {
					String item = appName + ";" + appPackageName;
					String subjectDn = "";
					String serialNumber = "";
					byte[] signatures = sig.toByteArray();

					InputStream input = new ByteArrayInputStream(signatures);
					try {
						// If the bytes cannot be parsed as an X.509 certificate, the exception is
						// swallowed and the subject and serial fields stay empty.
						CertificateFactory cf = CertificateFactory.getInstance("X509");
						X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
						subjectDn = cert.getSubjectDN().toString();
						serialNumber = cert.getSerialNumber().toString();
					} catch (CertificateException e) {
					}

					item += ";" + subjectDn;
					item += ";" + serialNumber;
					item += "\n";
					packageSignatures += item;
				}
			} else {
				packageSignatures += appName + ";" + appPackageName + ";" + ";" + "\n";
			}
		}
		return packageSignatures;
	}
}
