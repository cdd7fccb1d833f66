/*
 * Sends one HTTP GET, POST or DELETE request and returns the response body as a string.
 * normalOpenUrl gets a client from getNormalHttpClient, which registers plain sockets on port 80
 * and MySSLSocketFactory on port 443 with the given timeouts. It then sets the default proxy from
 * NetStateManager.getAPN() and executes the request. readHttpResponse reads the body, unzipping it
 * when the response is gzip-encoded. A 200 status returns the body; any other status reads the
 * body and then throws with the code, and every call builds a fresh client with no shared state.
 */
package com.miratra;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpManager {
	final public static String HTTPMETHOD_POST = "POST";
	final public static String HTTPMETHOD_GET = "GET";
	
	/**
	 * Both createSocket overloads delegate to sslContext's factory, so the trust manager installed
	 * in the constructor decides which server chains https connections accept.
	 */
	private static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 系统默认的证书校验
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore loads the platform's default trusted certificates; the loop keeps
			// the first X509TrustManager, or null if there is none.
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager manager : tmf.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
			final X509TrustManager systemTrustManager = found;

			// Server checks reject a null or empty chain and a null authType with
			// IllegalArgumentException. They then defer to the system trust manager and finally
			// require the leaf certificate chain[0] to be within its validity dates.
			TrustManager tm = new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					if (chain == null) {
						throw new IllegalArgumentException(
								"checkServerTrusted:X509Certificate is null");
					}
					if (!(chain.length > 0)) {
						throw new IllegalArgumentException(
								"checkServerTrusted:X509Certificate is empty");
					}
					if (!(null != authType)) {
						throw new IllegalArgumentException(
								"checkServerTrusted:authType is null");
					}
					// When no system X509TrustManager was found, every server chain is rejected.
					if (systemTrustManager == null) {
						throw new CertificateException(
								"No system trust manager");
					}
					systemTrustManager.checkServerTrusted(chain, authType);
					try {
						// checkValidity throws when the current time lies outside the
						// certificate's notBefore/notAfter range; any such exception becomes a
						// CertificateException.
						chain[0].checkValidity();
					} catch (Exception e) {
						throw new CertificateException(
								"Certificate not vaild");
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			// Passing null key managers means no client certificate is offered; only tm judges
			// server certificates.
			sslContext.init(null, new TrustManager[] { tm },
					new SecureRandom());
		}

		/**
		 * The layered form wraps an already connected socket, as when tunnelling through a proxy.
		 */
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
	/**
	 * 能判断HTTP的返回消息是否是使用了GZIP压缩，如果是，则用对应的流解压其消息体；否则，直接读取其消息体。
	 * <p>
	 * 判断Content-Encoding的值中是否含有gzip，不区分大小写
	 * 
	 * @param response
	 * @return string
	 * @throws Exception
	 */
	private static String readHttpResponse(HttpResponse response)
			throws Exception {
		// The Exception from getContent or read is wrapped, so callers catch a single type.
		HttpEntity entity = response.getEntity();
		InputStream is;
		try {
			is = entity.getContent();
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			Header header = response.getFirstHeader("Content-Encoding");

			// The match is case-insensitive and by substring, so "GZIP" or "x-gzip" also selects
			// the gzip stream.
			if (header != null
					&& header.getValue().toLowerCase().indexOf("gzip") > -1) {
				GZIPInputStream gzin = new GZIPInputStream(is);
				is = gzin;
			}
			byte[] buffer = new byte[512];
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
				arrayOutputStream.write(buffer, 0, len);
			}

			// The bytes are decoded with the platform default charset.
			return new String(arrayOutputStream.toByteArray());

		} catch (IllegalStateException e) {
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	/**
	 * timeoutMs becomes both the connect and the read timeout. If any setup step throws, the
	 * exception is dropped and a DefaultHttpClient with default parameters is returned, which has
	 * neither these timeouts nor MySSLSocketFactory.
	 */
	private static HttpClient getNormalHttpClient(int timeoutMs) {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// load(null, null) creates an empty keystore for the parent constructor; server trust
			// comes from the system trust manager inside MySSLSocketFactory.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
			HttpConnectionParams.setSoTimeout(params, timeoutMs);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Register for port 80 and 443
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			// ThreadSafeClientConnManager lets one client serve several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
			HttpConnectionParams.setSoTimeout(params, timeoutMs);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
		}
		return new DefaultHttpClient();
	}


	/**
	 * 以UTF-8的编码方式提交和获得网络返回值
	 * 
	 * @param urlPath
	 *            注意： url中如果有参数就该对其中的参数进行URLEncode
	 * @param httpBody
	 * @param httpMethod
	 *            ：HTTPMETHOD_POST、HTTPMETHOD_GET或"DELETE"
	 * @param timeoutSecond
	 *            超时时间，单位秒
	 * @return
	 */
	public static String normalOpenUrl(String urlPath, String httpBody, String httpMethod, int timeoutSecond) throws Exception {
		try {
			// Seconds become milliseconds: 30 gives 30000.
			HttpClient hc = getNormalHttpClient(timeoutSecond * 1000);
			// The value from NetStateManager.getAPN() becomes the default proxy route for every
			// request this client sends.
			hc.getParams().setParameter("http.route.default-proxy", NetStateManager.getAPN());
			
			HttpRequestBase hrb = null;
			
			// Method names are compared case-sensitively. For GET the body becomes the query
			// string, so path /p with body a=1&b=2 becomes /p?a=1&b=2.
			if (httpMethod.equals(HTTPMETHOD_GET)) {
				
				if (!TextUtils.isEmpty(httpBody))
					urlPath = urlPath + "?" + httpBody;
				hrb = new HttpGet(urlPath);
				
			} else if (httpMethod.equals(HTTPMETHOD_POST)) {
				hrb = new HttpPost(urlPath);
				((HttpPost) hrb).setHeader("Content-Type", "application/x-www-form-urlencoded");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The body is sent as UTF-8 bytes, and httpBody must be non-null here.
				baos.write(httpBody.getBytes("UTF-8"));
				byte[] data = baos.toByteArray();
				baos.close();
				((HttpPost) hrb).setEntity(new ByteArrayEntity(data));
			} else if (httpMethod.equals(HTTPMETHOD_DELETE)) {
				// DELETE ignores httpBody.
				hrb = new HttpDelete(urlPath);
			}


			HttpResponse httpResponse = hc.execute(hrb);

			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == 200) {
				return readHttpResponse(httpResponse);
			} else {
				// 出错了，读完返回内容后抛出错误码
				readHttpResponse(httpResponse);
				// Reading the error body consumes the entity, which lets the connection manager
				// release the connection before the exception leaves.
				throw new Exception("Error code:" + code);
			}

		} catch (IOException e) {
			// Only IOException is wrapped; the Exceptions from readHttpResponse and from a non-200
			// status pass through as they are.
			throw new Exception(e);
		}
	}

	
	/**
	 * Used earlier in normalOpenUrl; as a static final String constant, its place in the class
	 * does not matter.
	 */
	private static final String HTTPMETHOD_DELETE = "DELETE";
}
