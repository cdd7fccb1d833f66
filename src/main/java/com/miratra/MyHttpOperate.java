/*
 * Wraps one Apache HttpClient per instance, with equal connect and read timeouts. A request is
 * opened by AndroidHttpOpenGet or one of the two AndroidHttpPost methods, which keep the reply's
 * declared length in m_contentLen and its body stream in m_reader. returnResponse or returnFile
 * then drains that stream through the shared m_rec buffer, and AndroidHttpClose closes it. A read
 * call works only after a request returned true with a body; otherwise it gives null or false.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 基于Apache Http多协议框架类扩展，方便实现下载上传文件和简单文本
 */

public class MyHttpOperate
{
	public static String TAG = "HttpOperate";
	private String m_URL = "";
	private int m_timeout = 0;
	private HttpClient m_httpClient = null;
	/**
	 * Holds the reply entity's declared length, which HttpEntity reports as -1 when unknown;
	 * AndroidHttpClose sets it back to -1.
	 */
	private int m_contentLen = -1;
	/**
	 * Sized from the constructor argument and reused for every read, so its length caps each chunk
	 * taken from the stream.
	 */
	private byte[] m_rec = null;
	private BufferedInputStream m_reader = null;

	public MyHttpOperate( String httpurl, int httpbufferlen, int timeout )
	{
		m_URL = CCURLEncoder.encode(httpurl);
		m_timeout = timeout;
		m_rec = new byte[httpbufferlen];

		if( m_httpClient == null ) {
			m_httpClient = new DefaultHttpClient();
		}
		
		// Both timeouts take the same value in milliseconds; HttpClient treats 0 as no timeout.
		Integer timeoutvalue = m_timeout;
		m_httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutvalue);
		m_httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutvalue);
	}

	
	/**
	 * 打开Get请求
	 * @return 请求是否成功
	 */
	@SuppressLint("UseValueOf")
	public boolean AndroidHttpOpenGet() {
		if( m_URL.length() == 0 )
			return false;
		
		Log.d(TAG, "httpget url " + m_URL); 
			
		HttpGet		httpget;
		HttpEntity	entity;
		HttpResponse response;
		try {
			httpget = new HttpGet(m_URL);
			response = m_httpClient.execute(httpget);
			entity = response.getEntity();
			// A reply without a body still counts as success but leaves m_reader unchanged, so
			// later reads on a fresh instance return null or false.
			if (entity != null) {
				m_contentLen = (int) entity.getContentLength();
				m_reader = new BufferedInputStream(entity.getContent());
			}
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
          e.printStackTrace();
          Log.d(TAG, "httpget IllegalStateException");
		}
		return false;
	}

	/**
	 * 打开Post请求
	 * @param context 发送的数据
	 * @param contentType post数据的类型，从http主机的header部可以看出来
	 * @return 请求是否成功发出
	 */
	boolean AndroidHttpPost(byte[] context, String contentType) {
		if( m_URL == null || m_URL.length() == 0 )
			return false;
		Log.d(TAG, "httppost url " + m_URL); 
		
		HttpEntity	entity;
		HttpResponse response;
		HttpPost	httppost;
		ByteArrayEntity bae;
		try {
			httppost = new HttpPost(m_URL);
			bae = new ByteArrayEntity(context);
			// The caller's Content-Type, such as the multipart boundary used for uploads, is sent
			// as a header alongside Keep-Alive.
			httppost.addHeader("Connection", "Keep-Alive");
			httppost.addHeader("Content-Type", contentType);
			httppost.setEntity(bae);
			response = m_httpClient.execute(httppost);
			entity = response.getEntity();
			if (entity != null) {
				m_contentLen = (int) entity.getContentLength();
				m_reader = new BufferedInputStream(entity.getContent());
			}
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	boolean AndroidHttpPost(HttpPost httppost) {
		if( m_URL == null || m_URL.length() == 0 )
			return false;
		Log.d(TAG, "httppost url " + m_URL); 
		
		HttpEntity	entity;
		HttpResponse response;
		try {
			// The caller builds the entity; this overload only adds Keep-Alive and runs the
			// request.
			httppost.addHeader("Connection", "Keep-Alive");
			response = m_httpClient.execute(httppost);
			entity = response.getEntity();
			if (entity != null) {
				m_contentLen = (int) entity.getContentLength();
				m_reader = new BufferedInputStream(entity.getContent());
			}
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 关闭Http连接
	 */
	public void AndroidHttpClose() {
		// Only the body stream is closed; the client and its timeout settings are left as they
		// are.
		m_contentLen = -1;
		try {
			if( m_reader != null )
				m_reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "httpclose error");
		}
	}

	/**
	 * 返回文本信息
	 * @return 返回的数据
	 */
	public String returnResponse() {
		if (m_reader == null )
			return null;
		String str = null;
		int rec;
		int len = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Reading stops at end of stream or when a single read ends with CR LF CR LF; the
			// check looks only at the tail of that one read.
			while( (rec = m_reader.read(m_rec)) != -1) {
				len += rec;
				// Bytes are decoded once at the end, so a character split between reads stays whole.
				bytes.write( m_rec, 0, rec );
				/* stop once the chunk ends with "\r\n\r\n" */
				if( rec >= 4 && m_rec[rec-1] == '\n' && m_rec[rec-2] == '\r' && m_rec[rec-3] == '\n' && m_rec[rec-4] == '\r' )
					break;
			}
			// A reply with no bytes gives null rather than an empty string, which uploadAudio
			// treats as a failure.
			if( len > 0 )
				str = bytes.toString( "UTF-8" );
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "returnResponse failed. len=" + len);
			return null;
		}
		return str;
	}

	/**
	 * 下载文件
	 * @param fileName 文件保存路径
	 * @param offset 偏移
	 * @param mapFile 保存下载偏移的文件
	 * @param onHttpProcess 下载进度
	 * @return 下载是否成功
	 */
	public boolean returnFile( String fileName, int offset, MapFile mapFile, OnHttpProcess onHttpProcess ) {
		if (m_reader == null)
			return false;
		
		int rec;
		boolean isCancel = false;
		RandomAccessFile randomFile = null;
		try {
			// Mode "rw" creates the file if needed and does not truncate it, so bytes beyond what
			// is written keep their old values.
			randomFile = new RandomAccessFile( fileName, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			// Each chunk is written at the running offset, so a nonzero start fills the file from
			// that position. The loop also stops once offset reaches the declared length. Example:
			// with a length of 3000 and a 1024-byte buffer, if each read fills the buffer, writes
			// are 1024, 1024 and 952 bytes, ending at 3000.
			while (offset<m_contentLen && (rec = m_reader.read(m_rec)) != -1) {
				randomFile.seek(offset);
				randomFile.write( m_rec, 0, rec );
				offset += rec;
				
				/* save offset */
				if( mapFile != null )
					mapFile.insertValueAndSave( "offset", String.valueOf(offset) );
				
				if( onHttpProcess != null ) { 
					if( onHttpProcess.onProcess( offset, m_contentLen ) == false ){
						isCancel = true;
						Log.d( TAG, "取消Http下载");
						break;
					}
				}
			}
			// A last progress report follows the loop, even after a cancel, so a listener sees the
			// final offset; its return value is ignored.
			if( onHttpProcess != null ) {
				onHttpProcess.onProcess( offset, m_contentLen );
			}
			
			randomFile.close();
			
			// Success needs the written end to equal the declared length and no cancel; a stream
			// that ends early fails here.
			if( offset != m_contentLen || isCancel ) {
				Log.d(TAG, "下载Http失败");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "下载Http失败");
			return false;
		}
		return true;
	}
}
