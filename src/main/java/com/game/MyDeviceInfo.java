/*
 * Keeps app settings in Android shared preferences through SPUtils, storing each key as its MD5
 * hex and each value as DES ciphertext in uppercase hex, and fetches a device account from an HTTP
 * service on a background thread. Settings calls depend on setKeyConfig having supplied the key
 * and optional IV, because settingsInfoGet and settingsInfoSet read them from static fields on
 * every call. The download path builds its URL from the device MAC and the URL and password set by
 * setURL, makes up to two GET attempts, parses the JSON reply into a Response and reports the
 * outcome by broadcast. All state is static and shared by every caller and thread.
 */
package com.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.sdk.utils.SPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the static configuration fields below, so every method is static and one
 * setup applies process-wide.
 */
public class MyDeviceInfo {
	
	private static final String INIT_ERRMSG = "网络不正常";
	private static final String UUID_ERRMSG = "获取游戏账号失败";
	private static final String IDURL = "http://192.168.1.115/GameAccount/api/anonymityLogin.php?";
	
	/** Action：请求游戏账号服务返回的Action。（回传参数apppackage,code,msg） */
	public static final String ACTION_DEVICEINFO_GET = "com.game.mydeviceinfo.ACTION_DEVICEINFO_GET";
	/** 请求游戏账号服务的应用包名 */
	public static final String APP_PACKET_NAME = "apppackage";
	/** 回传参数: code */
	public static final String CODE = "code";
	/** 回传参数: msg */
	public static final String MSG = "msg";
	
	private static final String KEY_IDENTIFIER = "com.gzzhongw.groupAKDevice";
	private static final String ALGORITHM = "DES";
	private static final String CHAR_SET = "utf-8";
	private static final String CIPHER_CBC_ALGORITHM = "DES/CBC/PKCS5Padding";
	private static final String CIPHER_ECB_ALGORITHM = "DES/ECB/PKCS5Padding";
	private static String DefKeyString = "CHANGEME";//DES密钥，必须为8个字符
	/**
	 * Read on every settings read and write; must match between writing and reading or stored
	 * values stop decrypting.
	 */
	private static String KeyString = null;//DES密钥，必须为8个字符
	/**
	 * A null IV selects DES/ECB in cipherDoFinal; any other value selects DES/CBC with it.
	 */
	private static String IvString = null;//DES向量，必须为8个字符
	/**
	 * Sent as the password query parameter and used as the fallback password in a success message;
	 * cleared after each success.
	 */
	private static String ID_PASSWORD = null;
	
	/**
	 * Only this server code counts as success in downloadIdentifier.
	 */
	private static final int UUID_SUCCESS = 0;
	/**
	 * Marks a transport or parse failure; httpGet retries only while a Response still carries it.
	 */
	private static final int INIT_CODE = -100000;
	static final int RETRY_COUNT = 2;
	/**
	 * Milliseconds, used for both the connect and the socket read timeout.
	 */
	static final int TIME_OUT = 13000;
	
	/**
	 * Overrides IDURL when set; cleared after a success, so later downloads fall back to IDURL
	 * unless setURL is called again.
	 */
	private static String NEW_URL = null;
	
	/**	
	 * param key 键
	 * param value 值
	 * param editor 是否覆盖原有值（true是）
	 * return true:保存成功；false:保存失败
	 */
	public static boolean setValue(Context context, String key, String value, boolean editor) {
		// An empty or null key is rejected before hashing.
		if(isStringEmpty(key)) {
			return false;
		}
		// The identifier slot is reserved for setIdentifier; the check compares the raw key,
		// before MD5 hashing.
		if(key.equals(KEY_IDENTIFIER)) {
			return false;
		}
		if(editor) {
			settingsInfoSet(context, key, value);
			return true;
		}
		// Without overwrite, an entry counts as unset when it reads back null or empty, which
		// covers an absent entry and one that no longer decrypts.
		if(isStringEmpty(settingsInfoGet(context, key))) {
			settingsInfoSet(context, key, value);
			return true;
		}
		return false;
	}
	
	/**
	 * param key 键
	 * return String:保存值；null:没有
	 */
	public static String getValue(Context context, String key) {
		if(isStringEmpty(key)) {
			return null;
		}
		// Null when the entry is absent or fails to decrypt with the current key and IV.
		return settingsInfoGet(context, key);
	}
	
	/**
	 * return String:获取设备码；null:没有
	 */
	public static String getIdentifier(Context context) {
		// Holds whatever was stored through setIdentifier, typically "value##password".
		return settingsInfoGet(context, KEY_IDENTIFIER);
	}
	
	/**
	 * 异步(自动调用自己服务获取)，结果通过广播返回
	 */
	static public void downloadIdentifier(final Context context) {
		// Each call starts its own thread and nothing prevents overlapping downloads; all network
		// work stays off the caller's thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Reads NEW_URL and ID_PASSWORD on the worker thread, so a setURL call made
					// after this point is not seen by this request.
					String url = getIDURL(context);
					Response res = httpGet(url);
					int code = res._code;
					if(code == UUID_SUCCESS) {
						String msg = null;
						// A non-empty server pwd wins; for example data "abc" with an empty pwd
						// gives "abc##" followed by ID_PASSWORD.
						if(res._pwd != null && !"".equals(res._pwd)) {
							msg = res._data + "##" + res._pwd;
						} else {
							msg = res._data + "##" + ID_PASSWORD;
						}
						// The account is only broadcast, not saved; the message has the same
						// "value##password" form that setIdentifier takes.
						NEW_URL = null;
						ID_PASSWORD = null;
						sendBroadcast(context, code, msg);
					} else {
						// 失败，通知
						sendBroadcast(context, code, res._msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any thrown exception is reported with code -1, which differs from the
					// INIT_CODE used for network failures.
					sendBroadcast(context, -1, UUID_ERRMSG);
				}
			}
		};
		thread.start();
	}
	
	private static void saveIdentifier(Context context, String srcid) {
		settingsInfoSet(context, KEY_IDENTIFIER, srcid);
	}
	
	/**
	 * 保存设备码（原有如果有值不会被覆盖）
	 * param srcid = "用户简单唯一值(如imei等)" + "##" + "密码";
	 */
	public static void setIdentifier(Context context, String srcid) {
		// Default is non-overwriting, so an identifier that is already stored is kept.
		setIdentifier(context, srcid, false);
	}
	
	/**
	 * 保存设备码（editor:设置为true，原有如果有值会被覆盖）
	 * param srcid = "用户简单唯一值(如imei等)" + "##" + "密码";
	 */
	public static void setIdentifier(Context context, String srcid, boolean editor) {
		if(editor) {
			saveIdentifier(context, srcid);
			return;
		}
		// Writes only when the stored identifier reads back null or empty.
		if(isStringEmpty(getIdentifier(context))) {
			saveIdentifier(context, srcid);
		}
	}
	
	private static boolean isStringEmpty(String str) {
		if(str == null || str.equals("")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置密码
	 * param key,iv 必须为8个字符
	 */
	public static void setKeyConfig(String key, String iv) {
		KeyString = key;
		IvString = iv;
	}
	
	private static String settingsInfoGet(Context context, String key) {
		// Absent entries come back from SPUtils as the "" default and go through decryption like
		// any other value.
		return getDesDecString((String) SPUtils.get(context, md5Encode(key), ""), KeyString, IvString);
	}
	
	private static void settingsInfoSet(Context context, String key, String value) {
		// getDesEncString returns null when encryption fails, and that null is what gets passed to
		// SPUtils.
		SPUtils.put(context, md5Encode(key), getDesEncString(value, KeyString, IvString));
	}
	
	private static String md5Encode(String password) {  
		MessageDigest md5 = null;
        try {  
        	md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {  
        	e.printStackTrace();  
            return "";  
        }  
          
        // Each char is cast to a byte, keeping only its low 8 bits, so characters above 0xFF hash
        // as if truncated rather than as UTF-8.
        byte[] byteArray = new byte[password.toCharArray().length];
          
        for (int i = 0; i < password.toCharArray().length; i++) {  
        	byteArray[i] = (byte) password.toCharArray()[i];  
        }  
        byte[] md5Bytes = md5.digest(byteArray);
  
        // Produces 32 lowercase hex characters; a byte such as 0x0a is padded to "0a" so every
        // byte takes two characters.
        StringBuffer hexValue = new StringBuffer();  
        for (int i = 0; i < md5Bytes.length; i++) {  
            int val = md5Bytes[i] & 0xff;  
            if (val < 16) {  
            	hexValue.append("0");  
            }  
            hexValue.append(Integer.toHexString(val));  
        }  
        return hexValue.toString();  
    } 
	
	private static Key getKey(String password) {
		try {
			// DESKeySpec takes the first 8 bytes of the UTF-8 password and throws on fewer, in
			// which case this returns null and the cipher init later fails.
			DESKeySpec dks = new DESKeySpec(getBytes(password));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
			return factory.generateSecret(dks);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static AlgorithmParameterSpec getIv(String iv) {
		try {
			// DES/CBC requires exactly 8 IV bytes; a different length makes cipher.init fail
			// inside cipherDoFinal.
			return new IvParameterSpec(getBytes(iv));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String getDesEncString(String str) {
		return getDesEncString(str, DefKeyString, null);
	}
	
	private static String getDesDecString(String str) {
		return getDesDecString(str, DefKeyString, null);
	}
	
	/**
	 * Null input passes through as null; otherwise the result is uppercase hex, or null on any
	 * failure.
	 */
	private static String getDesEncString(String str, String password, String iv) {
		if(str == null) {
			return null;
		}
		try {
			// byte数组明文加密
			byte[] encryptedBytes = getDesEnCode(getBytes(str), password, iv);
			// 密文转十六进制字符串
			return byte2hex(encryptedBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects byte2hex output; an odd length or a non-hex character throws inside hex2byte and
	 * ends as null.
	 */
	private static String getDesDecString(String str, String password, String iv) {
		if(str == null) {
			return null;
		}
		try {
			// 字符串转byte
			byte[] encryptedBytes = hex2byte(getBytes(str));
			// byte数组解密
			byte[] decryptedBytes = getDesDeCode(encryptedBytes, password, iv);
			return getString(decryptedBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static byte[] getDesEnCode(byte[] decryptedBytes, String password, String iv) {
		return cipherDoFinal(decryptedBytes, Cipher.ENCRYPT_MODE, password, iv);
	}
	
	private static byte[] getDesDeCode(byte[] encryptedBytes, String password, String iv) {
		return cipherDoFinal(encryptedBytes, Cipher.DECRYPT_MODE, password, iv);
	}

	private static byte[] cipherDoFinal(byte[] encryptedBytes, int type, String password, String iv) {
		byte[] bs = null;
		try {
			Cipher cipher = null;
			// The mode is chosen by the IV alone, so data written in one mode does not decrypt in
			// the other.
			if (iv == null) {
				cipher = Cipher.getInstance(CIPHER_ECB_ALGORITHM);
				cipher.init(type, getKey(password));
			} else {
				cipher = Cipher.getInstance(CIPHER_CBC_ALGORITHM);
				cipher.init(type, getKey(password), getIv(iv));
			}
			// Any failure in cipher setup or in doFinal, such as a bad key or bad padding, is
			// swallowed and yields null.
			bs = cipher.doFinal(encryptedBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}
	
	/*字节数组转十六进制字符串*/
	private static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// 整数转成十六进制表示
			stmp = Integer.toHexString(b[n] & 0XFF);
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		// Locale.US keeps the uppercase mapping independent of the device locale.
		return hs.toUpperCase(Locale.US);// 转成大写
	}

	/*十六进制字符串转字节数组*/
	private static byte[] hex2byte(byte[] b) {
		// Two hex characters per byte, so an odd length cannot be decoded.
		if ((b.length % 2) != 0) {
			throw new IllegalArgumentException("长度非偶数");
		}
		byte[] b2 = new byte[b.length / 2];
		for (int n = 0; n < b.length; n += 2) {
			String item = getString(b, n, 2);
			// 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个进制字节
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		return b2;
	}

	private static byte[] getBytes(String buffer) {
		try {
			// Returns null only if UTF-8 is unsupported; a null buffer throws NullPointerException
			// to the caller instead.
			return buffer.getBytes(CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String getString(byte[] buffer) {
		try {
			return new String(buffer, CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String getString(byte[] buffer, int offset, int len) {
		try {
			return new String(buffer, offset, len, CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * One server reply; _code keeps INIT_CODE unless the reply parses, which is what makes httpGet
	 * retry.
	 */
	static class Response {
		public int  _code = INIT_CODE;
		public String _msg = null;
		public String _data = null;
		public String _pwd = null;
		/**
		 * Used by onError for transport failures, leaving _data and _pwd null.
		 */
		public Response(int c, String m) {
			_code = c;
			_msg = m;
		}
		public Response(String json) {
			JSONObject jo = null;
			try {
				jo =  new JSONObject(json);
			} catch (JSONException e) {
				// Malformed JSON leaves every field at its default.
				return;
			}
			try {
				// code 只在 msg 和 data 都存在时才生效
				int code = jo.getInt("code");
				_msg = jo.getString("msg");
				_data = jo.getString("data");
				_code = code;
				// Read last, so a missing pwd leaves _pwd null without undoing the code already
				// set.
				_pwd = jo.getString("pwd");
			} catch (JSONException e) {
			}
		}
	}
	
	static private Response get(String url) {
		Response res;
		HttpClient client = null;
		try {
			client = getNewHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			// Any non-200 status becomes an INIT_CODE Response, so httpGet will try again.
			if(code != 200) {
				String log = "code="+code;
				Log.d("Response", log);
				res = onError(INIT_ERRMSG);
			} else {
				String value = EntityUtils.toString(response.getEntity(), CHAR_SET);
				/**
				 * String { "code":0, "msg":"...", "data":"...", "pwd":"..." }
				 */
				res = new Response(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = onError("获取数据失败");
		}finally{
			// Each call builds its own client, so its connection manager is shut down here to
			// release that client's connections.
			client.getConnectionManager().shutdown();
		}
		return res;
    }
	
	private static HttpClient getNewHttpClient() {
		HttpClient client = null;
		try {
			// An empty keystore satisfies the superclass constructor; server trust is actually
			// decided by MySSLSocketFactory's own TLS context.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// Requires the certificate host name to match the requested host.
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
			HttpConnectionParams.setSoTimeout(params, TIME_OUT);

			SchemeRegistry schReg = new SchemeRegistry();
			// Registers plain http on port 80 and TLS on port 443 with the custom factory.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", sf, 443));
			final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schReg);
			client = new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			// On any setup failure a default client is used, which has none of the timeouts or TLS
			// settings above.
			client = new DefaultHttpClient();
		}
		return client;
	}

	static private Response httpGet(String url) {
        // 最多请求RETRY_COUNT次，得到非网络错误的结果即返回
        Response v = null;
        // For example, a network error on the first try followed by a parsed reply on the second
        // returns the second; two failures return the last error.
        for (int i = 0; i < RETRY_COUNT; ++i) {
        	v = get(url);
        	// Any code the server sends, including a failure code, ends the loop.
        	if(v._code != INIT_CODE) {
        		break;
        	}
        }
        return v;
    }

	/**
	 * 设置获取游戏服的URL和密码
	 */
	public static void setURL(String newURL, String pwd) {
		// Must be called before downloadIdentifier to take effect; both values are cleared after a
		// successful download.
		NEW_URL = newURL;
		ID_PASSWORD = pwd;
	}
	
	private static String getIDURL(Context context) {
		// Parameters are appended with "&", so a base ending in "?" gives "?&mac=..."; a null MAC
		// is concatenated as the text "null".
		String uu = NEW_URL != null ? NEW_URL : IDURL;
		uu += "&mac=" + getMac(context);
		uu += "&password=" + Uri.encode(ID_PASSWORD);
		return uu;
	}
	
	static void sendBroadcast(Context context, int code, String msg) {
		Intent intent = new Intent(ACTION_DEVICEINFO_GET);
		// setPackage limits delivery to receivers inside this app; the extras carry the package
		// name, code and msg.
		intent.setPackage(context.getPackageName());
		intent.putExtra(APP_PACKET_NAME, context.getPackageName());
		intent.putExtra(CODE, code);
		intent.putExtra(MSG, msg);
		context.sendBroadcast(intent);
	}

	/**
	 * Tags the Response with INIT_CODE so httpGet treats it as retryable.
	 */
	private static Response onError(String msg) {
		return new Response(INIT_CODE, msg);
	}
    
    /**
     * 获取MAC地址
     * @param      context
     * @return String  本地的MAC地址
     */
    private static String getMac(Context context) {
        String macAddress = null;
        try {
        	macAddress = getMacFromWifi(context);
	        // 如果没有取到mac地址，再次尝试从其他渠道获取一遍
	        if(macAddress == null ) {
	        	macAddress = getMacFromFile(context);
	        }
	        if(macAddress != null) {
	        	// Strips separators; for example "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
	        	macAddress = macAddress.replaceAll("[:-]", "");
	        }
        }catch(Exception e) {
        	e.printStackTrace();
        }
        // Null when neither source yields an address or when either lookup throws.
        return macAddress;
    }
    
    /**
     * 从wifi获取mac地址.
     * @param      context
     * @return String  mac地址
     */
    private static String getMacFromWifi(Context context) {
       // Exceptions from a missing service or connection info are caught by getMac.
       WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
       return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * 从文件系统中获取mac地址.
     * @param      context
     * @return String  mac地址
     */
    private static String getMacFromFile(Context context) {
        String mac = null;
        // The ARP lookup is keyed on this device's first non-loopback IPv4 address.
        String ip = getLocalIpv4Address();
        if(ip!=null && ip.length()>0){
            List<String> arpList = readFileLines("/proc/net/arp");
            if(arpList!=null && arpList.size()>1){
                // Starts at 1 to skip the header line of /proc/net/arp.
                for(int i=1;i<arpList.size();i++){
                    List<String> tmpList = new ArrayList<String>();
                    // Columns are separated by runs of spaces, so splitting on single spaces
                    // yields empty tokens, which are dropped here.
                    String[] tmpStrings = arpList.get(i).split(" ");
                    for(int j=0;j<tmpStrings.length;j++){
                        if(tmpStrings[j]!=null && tmpStrings[j].length()>0){
                            tmpList.add(tmpStrings[j]);
                        }
                    }
                    // The row's first column is compared with the IP, and its fourth column is
                    // taken as the hardware address.
                    if(tmpList.size()>4){
                        if(tmpList.get(0).equalsIgnoreCase(ip)){
                            mac = tmpList.get(3);
                            break;
                        }
                    }
                }
            }
        }
        return mac;
    }
    private static List<String> readFileLines(String fileName) {
        File file = new File(fileName);
        List<String> textList = new ArrayList<String>();
        FileReader reader = null;
        BufferedReader bufferedReader = null;
        // read file
        try {
            reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);
            String text = null;
            while ((text = bufferedReader.readLine()) != null) {
                textList.add(text);
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves an empty or partial list rather than throwing.
            e.printStackTrace();
        } finally {
            // close
            if (bufferedReader != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped FileReader.
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return textList;
    }
    
    private static String getLocalIpv4Address(){
        try {
            // Returns the first match in interface enumeration order, which need not be the Wi-Fi
            // interface.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress mInetAddress = enumIpAddr.nextElement();
                    if (!mInetAddress.isLoopbackAddress() && mInetAddress instanceof Inet4Address) {
                        return mInetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println("Wifi Preference MAC" + ex.toString());
        }
        return null;
    }
    
    /**
     * Replaces the superclass sockets with ones from its own TLS context, so the keystore passed
     * to the constructor does not decide trust.
     */
    private static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 系统默认的证书校验
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore loads the platform's default trusted certificates.
			trustManagerFactory.init((KeyStore) null);
			X509TrustManager systemTrustManager = null;
			for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					systemTrustManager = (X509TrustManager) manager;
					break;
				}
			}
			final X509TrustManager defaultTrustManager = systemTrustManager;

			TrustManager tm = new X509TrustManager() {
				// Empty because only server authentication is performed.
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					if (chain == null) {
						throw new IllegalArgumentException("checkServerTrusted:X509Certificate is null");
					}
					if (!(chain.length > 0)) {
						throw new IllegalArgumentException("checkServerTrusted:X509Certificate is empty");
					}
					if (!(null != authType)) {
						throw new IllegalArgumentException("checkServerTrusted:authType is null");
					}
					try {
						// Checks the leaf certificate's validity dates before the chain is handed
						// to the system trust manager.
						chain[0].checkValidity();
					} catch (Exception e) {
						throw new CertificateException("Certificate not vaild");
					}
					// Without a system X509 trust manager, every server certificate is rejected.
					if (defaultTrustManager == null) {
						throw new CertificateException("No default trust manager");
					}
					defaultTrustManager.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			// Null key managers mean no client certificate is offered.
			sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Layers TLS over an already connected socket, for example one that came through a
			// proxy.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
		
		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket, which the connection manager connects itself.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
