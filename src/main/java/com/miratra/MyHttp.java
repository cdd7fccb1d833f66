/*
 * Uploads a local audio file to a URL as a series of multipart POSTs, one file slice per request,
 * and downloads a URL's reply into a file. uploadAudio sizes the slices and builds each body from
 * file bytes plus a "data" part carrying range, total and the query parameters. It sends each body
 * through a fresh MyHttpOperate and reads the reply. With range support, a MapFile named after the
 * file plus ".brk" keeps the next start offset, so a later call resumes there. downLoad posts its
 * query as a form field and streams the reply into the target file.
 */
package com.miratra;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MyHttp {
	static String TAG = "MyHttp";
	
	/**
	 * 语音上传
	 * @param http 上传地址，可在?后附加参数
	 * @param bRangeSupport 是否支持断点上传
	 * @param fileUploadInfor 上传文件信息
	 * @param onHttpProcess 上传进度回调
	 * @param timeOut 超时时间
	 * @return "1101,"等错误代码表示上传失败，其他表示输出的内容
	 */
	public static String uploadAudio(String http, boolean bRangeSupport, HttpUploadInfo fileUploadInfor, OnHttpProcess onHttpProcess, int timeOut) {
		String fileUploadFullPath = fileUploadInfor.getFileFullPathAndName();
		//计算文件属性：名字，长度
		File file = new File(fileUploadFullPath);
		if (!file.exists()) {
			// A missing source file also drops any leftover breakpoint record, so a later file
			// with the same name starts again from offset 0.
			FileMgr.deleteFileOrDir(fileUploadInfor.getFilePath()+ fileUploadInfor.getFileName() + ".brk");
			return "1101,";
		}
		int fileSize = (int) file.length();
		
		//解析附加参数
		String params = "";
		String[] aparams = http.split("\\?");
		http = aparams[0];
		if ((aparams.length > 1)&&!(aparams[1].length() < 3))
			params = aparams[1];
		
		int offset = 0;
		MapFile breakpointMap = null;
		if (bRangeSupport) {
			// The saved "rangestart" is the exclusive end of the last slice that got a reply, so
			// resuming starts at the first unsent byte.
			breakpointMap = new MapFile(fileUploadInfor.getFilePath(), fileUploadInfor.getFileName() + ".brk");
			String rangestartStr = breakpointMap.getValue("rangestart");
			if (rangestartStr != null) 
				offset = Integer.valueOf(rangestartStr);
		}
		
		String bound="----------d29fac75f95d9bd"; 
		
		String md5 = FileMgr.getVoiceDataMD5(fileUploadFullPath);
		
		String postHead="--"+ bound +
				"\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + md5+"\""+  //修改文件名为MD5
				"\r\nContent-Type: audio/zwa\r\n\r\n"; //统一文件类型为修改为zwa
		

		String dataHead="\r\n--"+ bound +
				"\r\nContent-Disposition: form-data; name=\"data\"" +
				"\r\n\r\n";
		
		String postBottom = "\r\n--"+ bound +"--\r\n";
		
		byte[] postLineHead = null;
		byte[] postLineData = null;
		byte[] postLineBot = null;
		try {
			postLineHead = postHead.getBytes("GBK");
			postLineData = dataHead.getBytes("GBK");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			return "1102,"; //字符串格式不支持GBK
		}
		
		//分段长度
		int bufSize = fileSize / 12;  //这里均分段12个
		// Twelve equal slices, but never under 64 KiB: a 1,200,000-byte file uses 100,000-byte
		// slices, while a 300,000-byte file gets 65,536 and so five requests.
		if(bufSize < 64*1024)  
			bufSize = 64*1024;
			
		MyHttpOperate ht = null;
		String str = null;
		String contentType = "multipart/form-data; boundary="+ bound;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileUploadFullPath, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "1103,";
		}
		boolean bExitFail = true;
		while( offset < fileSize ) {
			if( onHttpProcess != null ) {
				if( onHttpProcess.onProcess( offset, fileSize ) == false ) {
					bExitFail = false;
					break;
				}
			}
			
			// 计算range
			int realBufSize = bufSize;
			// The final slice takes only what is left; in the 300,000-byte case it starts at
			// 262,144 and carries 37,856 bytes.
			if (fileSize - offset < realBufSize)
				realBufSize = fileSize - offset;
			// rangeEnd is exclusive, so the first slice sends "range=0-65536&total=300000".
			int rangeEnd = offset+ realBufSize;
			
			// 添加range和total参数
			String reqestParams = 
					"range=" + offset +  "-"+  rangeEnd +
					"&total="+fileSize;
			if (!params.isEmpty())
				reqestParams += ("&" + params);
			
			// The parameters become the value of the "data" part, followed by the closing
			// boundary.
			String dataBottom = reqestParams + postBottom;
			try {
				postLineBot = dataBottom.getBytes("GBK");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
				return "1102,"; //字符串格式不支持GBK
			}
			
			// 合并字节流
			byte[ ] postBytes = new  byte[ postLineHead.length + realBufSize + postLineData.length + postLineBot.length ];
			// The body is laid out as head, file slice, data-part header, then parameters and
			// closing boundary, each copied in at the offset right after the previous one.
			java.lang.System.arraycopy( postLineHead, 0, postBytes, 0, postLineHead.length );
			try {
				raf.seek(offset);
				raf.read(postBytes, postLineHead.length, realBufSize); //读入文件的一部分
			} catch (IOException e) {
				e.printStackTrace();
				bExitFail = false;
				break;
			}
			java.lang.System.arraycopy( postLineData, 0, postBytes, postLineHead.length+realBufSize, postLineData.length );
			java.lang.System.arraycopy( postLineBot, 0, postBytes, postLineHead.length+realBufSize+postLineData.length, postLineBot.length );			
		
			// 发送请求并获得返回
			int httpbuffersize = 1024;
			// Each slice gets a new client, and its reply is read before the next slice is sent.
			ht = new MyHttpOperate( http, httpbuffersize, timeOut );
			boolean bSucc = ht.AndroidHttpPost(postBytes, contentType);
			if( !bSucc ) {
				bExitFail = false;
				break;
			}
			str = ht.returnResponse();
			if( str == null ) {
				bExitFail = false;
				break;
			}
			
			// The offset is saved only after a reply arrived, so a slice is sent again if the loop
			// stops before this point.
			Log.d(TAG, "upload response: " + str);
			// 更新rangestart
			if (breakpointMap != null)
				breakpointMap.insertValueAndSave("rangestart", String.valueOf(rangeEnd));
			offset += realBufSize;
		}
		try {
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// bExitFail stays true only when the loop runs to the end; a cancel from onProcess, a read
		// error, a failed post or a null reply gives "1104,".
		if (bExitFail && breakpointMap != null) //上传成功，删除断点续传文件
			breakpointMap.deleteTheFile();
		
		if( !bExitFail )
			return "1104,";
		
		// The result is the last slice's reply; if the offset already covers the file, as with an
		// empty file or a finished breakpoint, no request is sent and null is returned.
		return str;
	}
	
	/**
	 * 文件下载
	 * @param http 下载地址，可在?后附加参数
	 * @param fileName 要保存到的目标文件
	 * @param onHttpProcess 下载进度回调
	 * @param timeOut 超时时间
	 * @return 是否下载成功
	 */
	public static boolean downLoad(String http, String fileName, OnHttpProcess onHttpProcess, int timeOut) {
		
		String params = "";
		String[] aparams = http.split("\\?");
		http = aparams[0];
		// A "range=0-0" prefix is added whenever the query lacks "range=", so "a=1" becomes
		// "range=0-0&a=1" and no query gives just "range=0-0".
		if ((aparams.length > 1)&&!(aparams[1].length() < 3)) {
			params = aparams[1];
			if (params.contains("range=") == false)
				params = "range=0-0&" + params;
		}else
			params = "range=0-0";
		
		http = CCURLEncoder.encode(http);
		
		HttpPost httpRequest = new HttpPost(http);  
		List<BasicNameValuePair> params2= new ArrayList<BasicNameValuePair>();  
		// The whole parameter string travels URL-encoded as one form field named "data", the same
		// field name the upload uses.
		params2.add(new BasicNameValuePair("data", params));  

		try {  
			//添加请求参数到请求对象  
			httpRequest.setEntity(new UrlEncodedFormEntity(params2));  
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		
		int httpbuffersize = 1024;
		MyHttpOperate ht = new MyHttpOperate( http, httpbuffersize, timeOut );
		boolean bSucc = ht.AndroidHttpPost( httpRequest );
		if( !bSucc )
			return false;
		
		// Writing starts at offset 0 with no breakpoint record, and the reply stream is closed
		// after returnFile whatever it returns.
		bSucc = ht.returnFile( fileName, 0, null, onHttpProcess);
		ht.AndroidHttpClose();
		return bSucc;
	}

}
