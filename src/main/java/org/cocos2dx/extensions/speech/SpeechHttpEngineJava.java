/*
 * Uploads and downloads speech files via MyHttp, starting a new thread per call and reporting
 * through the native onUpload and onDownload callbacks. Both calls return at once; upload first
 * rejects an empty path or URL with a negative code. Upload progress and results share onUpload's
 * status argument: progress is a percentage, success is UPLOAD_SUCCEED with the server's "data"
 * string, and failure is negative. Download reports progress capped at 99, then DOWNLOAD_SUCCEED
 * or DOWNLOAD_ERROR.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import com.miratra.HttpUploadInfo;
import com.miratra.MyHttp;
import com.miratra.OnHttpProcess;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechHttpEngineJava {
    static String TAG = "SpeechHttpEngineJava";
    /**
     * Upload errors count down from -1000: UPLOAD_ERROR is -1001 and UPLOAD_ERROR_FILE is -1007.
     */
    public static int UPLOAD_BASEERROR = -1000;
    public static int UPLOAD_NOERROR = 0;
    public static int UPLOAD_ERROR = UPLOAD_BASEERROR-1;
    public static int UPLOAD_ERROR_ACCESS = UPLOAD_BASEERROR-2;
    public static int UPLOAD_ERROR_DIR = UPLOAD_BASEERROR-3;
    public static int UPLOAD_ERROR_OPEN = UPLOAD_BASEERROR-4;
    public static int UPLOAD_ERROR_SMALL = UPLOAD_BASEERROR-5;
    public static int UPLOAD_ERROR_URL = UPLOAD_BASEERROR-6;
    public static int UPLOAD_ERROR_FILE = UPLOAD_BASEERROR-7;
    /**
     * 100 is the status onUpload receives when the server returns code 0.
     */
    public static int UPLOAD_SUCCEED = 100;
    
    public static int DOWNLOAD_NOERROR = 0;
    public static int DOWNLOAD_ERROR = -1;
    public static int DOWNLOAD_SUCCEED = 100;
    

    static SpeechHttpEngineJava sInstance = null;
    public static synchronized SpeechHttpEngineJava getInstance(){
        if(sInstance == null){
            sInstance = new SpeechHttpEngineJava();
        }
        return sInstance;
    }

    public int upload(final String filePath, final String url, final int timeout) {
        Log.d(TAG, "upload " + filePath + "," + url);
        Cocos2dxHelper.LogToEngine(TAG+" upload: "+filePath+", "+url);
        // An empty file path gives UPLOAD_ERROR_SMALL (-1005); a null path throws a
        // NullPointerException before any thread starts.
        if (filePath.length() <= 0) {
            return UPLOAD_ERROR_SMALL;
        }
        if (url.length() <= 0) {
            return UPLOAD_ERROR_URL;
        }
        
        Thread runthread = new Thread() {
            @Override
            public void run() {
                HttpUploadInfo info = new HttpUploadInfo(filePath);
                String response = MyHttp.uploadAudio(url, false, info, new OnHttpProcess() {

                    @Override
                    public boolean onProcess(int currentsize, int totalsize) {
                        // Percentage in double arithmetic, so 512 of 2048 gives 25. With totalsize
                        // 0, the cast yields Integer.MAX_VALUE, or 0 when currentsize is also 0.
                        SpeechHttpEngineJava.getInstance().onUpload(filePath, (int) (currentsize * 100.0 / totalsize), "");
                        return true;
                    }
                }, timeout);
                String returnCode = "";
                
                // Stays -1000 when the response is null, empty, unparsable, or lacks "data" or
                // "code".
                int code = UPLOAD_BASEERROR;
                if (response!=null && !response.isEmpty()){
                    try {
                        JSONObject ret = new JSONObject(response);
                        returnCode = ret.getString("data");
                        code = ret.getInt("code");
                         
                    } catch (JSONException e) {
                    }
                    // Positive server codes are negated so every failure status is negative; for
                    // example, 3 becomes -3, while 0 still means success.
                    if (code>0)
                        code = -code;
                }
                // Success needs both a "data" string and code 0; otherwise the server's data is
                // dropped.
                if(code == 0){
                    SpeechHttpEngineJava.getInstance().onUpload(filePath, UPLOAD_SUCCEED, returnCode);
                } else {
                    SpeechHttpEngineJava.getInstance().onUpload(filePath, code, "");
                }
                
                Log.d(TAG, "uploadAudio result:" + (response==null ? "" :response));
                Cocos2dxHelper.LogToEngine(TAG+"uploadAudio result:" + (response==null ? "" :response));
            }

        };
        Cocos2dxHelper.LogToEngine(TAG+" upload start");
        runthread.start();
        Cocos2dxHelper.LogToEngine(TAG+" upload start end");
        return 0;
    }

    public int download(final String filePath, final String url, final int timeout) {
        Log.d(TAG, "download " + filePath + "," + url);
        Cocos2dxHelper.LogToEngine(TAG+" download "+filePath  +"," + url);
        // There are no argument checks and this always returns 0. onDownload later reports progress
        // up to 99, then 100 on success or -1 on failure.
        Thread runthread2 = new Thread() {
            @Override
            public void run() {
                boolean ret = MyHttp.downLoad(url, filePath, new OnHttpProcess() {

                    @Override
                    public boolean onProcess(int currentsize, int totalsize) {
                        // Progress stops at 99, so only the final result reports DOWNLOAD_SUCCEED (100).
                        SpeechHttpEngineJava.getInstance().onDownload(filePath, Math.min(99, (int) (currentsize * 100.0 / totalsize)));
                        return true;
                    }
                }, timeout);
                // The boolean from MyHttp.downLoad alone decides success; the file path is
                // reported either way.
                if (ret){
                    SpeechHttpEngineJava.getInstance().onDownload(filePath, DOWNLOAD_SUCCEED);
                } else {
                    SpeechHttpEngineJava.getInstance().onDownload(filePath, DOWNLOAD_ERROR);
                }
                Log.d(TAG, "download result="+filePath  +"," + url +"," + ret);
                Cocos2dxHelper.LogToEngine(TAG+" download result="+filePath  +"," + url +"," + ret);
            }
        };
        Cocos2dxHelper.LogToEngine(TAG+" download start");
        runthread2.start();
        Cocos2dxHelper.LogToEngine(TAG+" download start end");
        return 0;
    }

    /**
     * Static entry points that forward to the singleton, creating it on first use.
     */
    public static int static_upload(String filepath, String url, int timeout) {
        return SpeechHttpEngineJava.getInstance().upload(filepath, url, timeout);
    }

    public static int static_download(String filepath, String url, int timeout) {
        return SpeechHttpEngineJava.getInstance().download(filepath, url, timeout);
    }  

    //for engine
    public native void onUpload(String input, int status, String returnCode);
    /**
     * Receives progress 0 to 99, DOWNLOAD_SUCCEED (100) or DOWNLOAD_ERROR (-1) for the given path.
     */
    public native void onDownload(String input, int progress);
}
