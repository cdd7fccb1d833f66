/*
 * Static helpers for the SDK's Android UI and device work: alert dialogs and toasts, soft-keyboard
 * control, stream reading, date formatting, version comparison, MD5 strings and overlay window
 * sizing. Screen size comes from getDisplayScreenResolution, which reads an Activity's default
 * display and returns a "width*height" string. getWpixels and getHpixels parse the two halves of
 * that string. The getFrameLayoutParams variants build FrameLayout sizes from those values, the
 * current orientation and dip2px. Every size call reads the display again; nothing is cached.
 */
package com.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** **********************************************************************************
 * 类说明：工具类
 * 
 * 描述：公用方法
 **********************************************************************************/
public class CommonUtil {
	
	public static final boolean debug = true;
	/**
	 * Tag for the LogHelper messages below.
	 */
	public static final String TAG = "CommonUtil";

	public static void showInfoDialog(Context context, String Title,
			String msg, int icon, DialogInterface.OnClickListener postive,
			DialogInterface.OnClickListener negtive, boolean isCancal) {
		AlertDialog.Builder bd = new AlertDialog.Builder(context);
		// An icon id of 0 means no icon. The negative button is added only when a listener is
		// given, so passing null yields a one-button dialog.
		if (icon != 0) {
			bd.setIcon(icon);
		}
		bd.setTitle(Title);
		bd.setMessage(msg);
		bd.setPositiveButton("YES", postive);
		if (negtive != null) {
			bd.setNegativeButton("NO", negtive);
		}
		bd.setCancelable(isCancal);
		AlertDialog alertDialog = bd.create();
		alertDialog.show();
	}
	
	public static void showInfoDialog(Context context, String Title,
			String msg, Integer icon, DialogInterface.OnClickListener postive, String positiveText,
			DialogInterface.OnClickListener negtive, String negtiveText, boolean isCancal) {
		AlertDialog.Builder bd = new AlertDialog.Builder(context);
		if (icon != null) {
			bd.setIcon(icon);
		}
		bd.setTitle(Title);
		bd.setMessage(msg);
		// Null or empty button labels fall back to "YES" and "NO"; a null icon leaves the dialog
		// without one.
		bd.setPositiveButton(TextUtils.isEmpty(positiveText) ? "YES" : positiveText, postive);
		if (negtive != null) {
			bd.setNegativeButton(TextUtils.isEmpty(negtiveText) ? "NO" : negtiveText, negtive);
		}
		bd.setCancelable(isCancal);
		AlertDialog alertDialog = bd.create();
		alertDialog.show();
	}

	/**
	 * 弹出message
	 * @param context
	 * @param msg
	 */
	public static void showToast(Context context, String msg) {

		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops line terminators and none are added back, so "a\nb" comes out as
			// "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			// On a read error the text read so far is returned instead of an exception.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here in every case, so the caller cannot reuse it
				// afterwards.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			// The process is started and not waited for; its exit status and output are not read,
			// and only the IOException from starting it is caught.
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A null MAC address is returned as an empty string.
		return info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	/**
	 * 校正获得分辨率
	 * 
	 * @param context
	 * @return String Refers to the resolution
	 */
	private static String getDisplayScreenResolution(Context context) {
		int SDK_version = android.os.Build.VERSION.SDK_INT; // API 等级 value

		DisplayMetrics dm = new DisplayMetrics();
		Display display = null;
		try {
			// The context must be an Activity; any other context fails the cast and is rethrown as
			// a RuntimeException.
			display = ((Activity) context).getWindowManager().getDefaultDisplay();
		} catch (Exception e) {
			throw new RuntimeException("Context 应该是activity");
		}

		display.getMetrics(dm);

		// 通常获得屏幕分辨率的方法
		String nowWidth = String.valueOf(dm.widthPixels); // 当前手机宽度 value
		String nowHeight = String.valueOf(dm.heightPixels); // 当前手机高度 value
		
		LogHelper.d(TAG , "Run1 first get resolution:" + dm.widthPixels + " * " + dm.heightPixels + ", ver " + SDK_version);

		// Width always comes from the display metrics, and only the height is replaced according
		// to API level. Below 13 the metrics height is kept, at 13 getRealHeight is called by
		// reflection, and above 13 getRawHeight is called by reflection.
		int realHeight = 0; // 当前真实高度 value

		// ////3.2以前获得分辨率的方法
		if (SDK_version < 13) {
			realHeight = dm.heightPixels;
		} else if (SDK_version == 13) {
			// ////3.2获得分辨率的方法
			try {
				realHeight = (Integer) display.getClass().getMethod("getRealHeight").invoke(display);
			} catch (Exception e) {
				e.printStackTrace();
				// If the reflective call fails, the uncorrected metrics height is returned.
				return nowWidth + "*" + nowHeight;
			}
		} else if (SDK_version > 13) {
			// ////4.0 以上获得分辨率的方法
			try {
				realHeight = (Integer) display.getClass().getMethod("getRawHeight").invoke(display);
			} catch (Exception e) {
				e.printStackTrace();
				return nowWidth + "*" + nowHeight;
			}
		}
		
		
		// For example, width 1080 and corrected height 1920 give the result "1080*1920".
		LogHelper.d(TAG , "Run2 Calibration  resolution:" + nowWidth + "*" + realHeight);
		// /// 这里获得的分辨率是通过上述if所校正来的
		return nowWidth + "*" + realHeight;
	}

	/**
	 * Screen width
	 * 
	 * @param context
	 * @return int
	 */
	public static int getWpixels(Context context) {
		String Displayresolution = getDisplayScreenResolution(context);
		// Parses the text before "*", so "1080*1920" gives 1080.
		return Integer.valueOf(Displayresolution.substring(0,
				Displayresolution.indexOf("*")));
	}

	/**
	 * Screen height
	 * 
	 * @param context
	 * @return int
	 */
	public static int getHpixels(Context context) {
		String Displayresolution = getDisplayScreenResolution(context);
		// Parses the text after "*", so "1080*1920" gives 1920.
		return Integer.valueOf(Displayresolution.substring(Displayresolution
				.indexOf("*") + 1));
	}

	/**
	 * 获得当前设备时间 当前Unix 时间戳 记录到秒
	 */
	public static int getTime() {
		// Milliseconds divided by 1000 and cast to int, giving whole Unix seconds.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * 获得当前设备的型号
	 * 
	 * @return
	 */
	public static String getBrand() {
		return Build.MODEL;
	}

	public static void killSDK(final Context context) {
		// Runs on a new thread and waits one second before acting, so the call itself returns at
		// once.
		new Thread() {
			public void run() {
				int SDK_version = android.os.Build.VERSION.SDK_INT;
				try {
					Thread.sleep(1000);
					// Above API 7 the home screen is brought to the front and the process ends
					// with System.exit(0); older versions call ActivityManager.restartPackage
					// instead. Any exception is swallowed.
					if (SDK_version > 7) {
						Intent MyIntent = new Intent(Intent.ACTION_MAIN);// 显示主屏幕
						MyIntent.addCategory(Intent.CATEGORY_HOME);
						MyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(MyIntent);
						System.exit(0);
					} else {
						ActivityManager manager = (ActivityManager) context
								.getSystemService(Context.ACTIVITY_SERVICE);
						manager.restartPackage(context.getPackageName());
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * 比较版本号的大小,version2 大于 version1 时返回true
	 */
	public static boolean compareVersion(String version1, String version2) {
		boolean result = false;
		// vals1 holds version2 and vals2 holds version1, so true means version2 is newer. Segments
		// are compared as numbers: "1.2" vs "1.10" compares 2 with 10 and returns true.
		String[] vals1 = version2.split("\\.");
		String[] vals2 = version1.split("\\.");
		int lengh1 = vals1.length;
		int lengh2 = vals2.length;
		int length = lengh1;
		if (lengh1 > lengh2)
			length = lengh2;
		for (int i = 0; i < length; i++) {
			try {

				int int1 = Integer.valueOf(vals1[i]);
				int int2 = Integer.valueOf(vals2[i]);
				if (int1 > int2) {
					return true;
				}
				if (int1 < int2) {
					return false;
				}
			} catch (Exception e) {
				// 解析异常,只能按照String的compare走
				int cmp = vals1[i].compareTo(vals2[i]);
				// A segment that is not a number is compared as text instead, so "1.a" vs "1.b"
				// returns true.
				if (cmp > 0) {
					return true;
				}
				if (cmp < 0) {
					return false;
				}
			}

		}
		// When all shared segments are equal, version2 wins only if it has more segments: "1.2" vs
		// "1.2.0" returns true, while equal strings return false.
		if (lengh1 > lengh2)
			result = true;
		return result;
	}

	/**
	 * 获得32位md5
	 */
	public static String getMd5Str(String para) {
		String tmp = MD5Util.getMd5(para);
		// The MD5Util hex string is lowercased using the default locale.
		tmp = tmp.toLowerCase(Locale.getDefault());
		return tmp;
	}

	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
	
	public static void showInput(Context context, EditText editText){
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
		// After the keyboard is requested, the cursor moves to the end of the current text.
		editText.setSelection(editText.getText().toString().length());
	}
	
	public static void hideInput(Activity activity) {
        View v = activity.getCurrentFocus();  
        hideInput(activity, v);
	}
	
	public static void hideInput(Activity activity, View v) {
		// A null view, as when nothing has focus, leaves the keyboard untouched.
		if(v == null){
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getDateStr(Date date, String strFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
		return sdf.format(date);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static Date getDate(String datestr, String strFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
		Date beginDate = null;
		try {
			// An unparsable string is logged and null is returned.
			beginDate = sdf.parse(datestr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return beginDate;
	}
	
	/**
	 * 按横竖屏从屏幕尺寸两侧各减去对应的dp边距
	 */
	public static FrameLayout.LayoutParams getFrameLayoutParams(Context context, int horizontalWidthMargin, int verticalHeightMargin, 
			int horizontalHeightMargin, int verticalWidthMargin, int gravity) {
		final int screen_width = CommonUtil.getWpixels(context); // 获取屏幕宽度
		final int screen_height = CommonUtil.getHpixels(context); // 获取屏幕高度

		int windowWidth = screen_width, windowHeight = screen_height;
		int orientation = CommonUtil.getOrientation(context);
		// Each dp margin is converted to px and taken off both sides. For a portrait screen 1080
		// px wide at density 3 with verticalWidthMargin 10, the width is 1080 - 30*2 = 1020 px.
		// Orientations other than landscape or portrait keep the full screen size.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			windowHeight = screen_height - CommonUtil.dip2px(context, horizontalHeightMargin) * 2;
			windowWidth = screen_width - CommonUtil.dip2px(context, horizontalWidthMargin) * 2;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			windowHeight = screen_height - CommonUtil.dip2px(context, verticalHeightMargin) * 2;
			windowWidth = screen_width - CommonUtil.dip2px(context, verticalWidthMargin) * 2;
		}
		final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(windowWidth, windowHeight);
		param.gravity = gravity;
		return param;
	}
	
	public static FrameLayout.LayoutParams getFrameLayoutParams(Context context, double horizontalWidth, double verticalWidth, 
			double horizontalHeight, double verticalHeight, int gravityMode) {
		final int screen_width = CommonUtil.getWpixels(context); // 获取屏幕宽度
		final int screen_height = CommonUtil.getHpixels(context); // 获取屏幕高度

		int windowWidth = screen_width, windowHeight = screen_height;
		int orientation = CommonUtil.getOrientation(context);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The double arguments are fractions of the screen, truncated to int: 0.8 of 1080
			// gives 864 px.
			windowHeight = (int) (screen_height * horizontalHeight);
			windowWidth = (int) (screen_width * horizontalWidth);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			windowHeight = (int) (screen_height * verticalHeight);
			windowWidth = (int) (screen_width * verticalWidth);
		}
		final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(windowWidth, windowHeight);
		param.gravity = gravityMode;
		return param;
	}
	
	public static View createCustomView(Context context, String layout) {
		LayoutInflater inflater = LayoutInflater.from(context);// 调用布局文件
		// The layout id is looked up by name through ResourceUtil. Inflating with no parent means
		// the root's layout_ attributes are not applied.
		View view = inflater.inflate(ResourceUtil.getLayoutId(context, layout), null);
		return view;
	}
	
	public static WebView getWebview(Activity activity, String url) {
		WebView webview = new WebView(activity);
		// Loading starts as soon as the view is created, before it is attached to any layout.
		webview.loadUrl(url);
		return webview;
	}
	
	/**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(final Context context,final float dpValue) {
        // The result is truncated toward zero: 10 dp at density 1.5 gives 15 px, and 11 dp gives
        // 16 (16.5 cut down).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(final Context context,final float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 302 px at density 3 gives 100.67 + 0.5, so
        // 101.
        return (int) (pxValue / scale + 0.5f);
    }
    
    public static ScrollView scrollView(Activity activity, WebView webView) {
    	ScrollView svView = new ScrollView(activity);
		svView.setBackgroundColor(Color.WHITE);
		svView.addView(webView);
    	return svView;
    }
    
    /**
     * 末尾字符不是字母、数字或下划线且长度超过maxlength时删除该字符
     */
    public static void setEditTextInputTypeAndMaxlength(Editable e, int maxlength){
    	try {
			String editable = e.toString();
			int len = editable.length();

			if (len > 0) {
				// Only the last character is checked, and a letter, digit or underscore there is
				// always kept.
				int selEndIndex = len - 1;
				String str = editable.substring(selEndIndex, len);
				char chars = str.toCharArray()[0];
				if (chars >= '0' && chars <= '9') {
					return;
				}
				if (chars >= 'A' && chars <= 'Z') {
					return;
				}
				if (chars >= 'a' && chars <= 'z') {
					return;
				}
				if (chars == '_') {
					return;
				}

				// Any other last character is removed only when the text is longer than maxlength.
				// With maxlength 5, "abcde!" loses the "!", while "abc!" is left as it is.
				if (len > maxlength) {
					e.delete(selEndIndex, len);
				}
			}
		} catch (Exception ex) {
			// Any exception is logged and otherwise ignored.
			LogHelper.e(TAG, "edittext error");
		}
    }
}
