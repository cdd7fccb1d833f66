/*
 * Runs form-encoded HTTP requests on a worker pool and delivers the parsed result back on the main
 * thread. getDataFromServer wraps the caller's DataCallback in a BaseHandler bound to a main
 * looper, then queues a BaseTask with ThreadPoolManager. The task optionally checks connectivity,
 * calls post, and sends one Message whose what is SUCCESS or FAILED. BaseHandler turns that
 * message into callbackSuccess or callbackError. post and get share the same guards, 10-second
 * timeouts and parser step; post encodes the params map as a form body with buildNameValuePair,
 * and get encodes it into the query string with paramsGet.
 */
package com.sdk.utils.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sdk.utils.LogHelper;
import com.sdk.utils.ThreadPoolManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * SUCCESS (2) and FAILED (1) below are the Message.what codes that BaseTask sends and BaseHandler
 * reads; they are not HTTP status codes.
 */
public class NetUtil {

    private static final String TAG = "NetUtil";

    /**
     * 请求成功
     */
    public static final int SUCCESS = 2;
    /**
     * 请求失败
     */
    public static final int FAILED = 1;

    /**
     * 通过MODEL请求的方式，发起网络请求
     *
     * @param context         作用上下文对象
     * @param requestModel    请求MODEL
     * @param databackService 请求之后，回调结果监听
     */
    public static void getDataFromServer(Context context, RequestModel requestModel, DataCallback<?> databackService) {
        // The handler is tied to the context's main looper, so the callback runs on the UI thread
        // while BaseTask runs on a pool thread.
        Handler mHandler = new BaseHandler(context.getMainLooper(), databackService);
        BaseTask task = new BaseTask(context, requestModel, mHandler);
        ThreadPoolManager.getInstance()
                .addTask(task);
    }

    /**
     * With no Context, the connectivity check is skipped. An offline device goes straight to post,
     * whose IOException is caught and turned into null, so the caller gets the request-error
     * message rather than the offline one.
     */
    public static void getDataFromServer(RequestModel requestModel, DataCallback<?> databackService) {
        Handler mHandler = new BaseHandler(Looper.getMainLooper(), databackService);
        BaseTask task = new BaseTask(requestModel, mHandler);
        ThreadPoolManager.getInstance()
                .addTask(task);
    }

    /**
     * Converts each task message into one call on the stored callback; with a null callback every
     * message is silently dropped.
     */
    private static class BaseHandler extends Handler {

        private DataCallback mCallBack;

        public BaseHandler(Looper looper, DataCallback back) {
            super(looper);
            this.mCallBack = back;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A SUCCESS with null obj covers every case where post produced nothing: empty params
            // or URL, a non-200 status, or a caught protocol, IO or JSON error.
            if (msg.what == SUCCESS) {
                if (msg.obj == null) {
                    if (mCallBack != null) {
                        mCallBack.callbackError("请求出错或网络不佳");
                    }
                } else {
                    if (mCallBack != null) {
                        mCallBack.callbackSuccess(msg.obj);
                    }
                }
                return;
            } else if (msg.what == FAILED) {
                if (mCallBack != null) {
                    mCallBack.callbackError("当前网络不可用，请先连接Internet！");
                }
                return;
            }

            // Any what value other than SUCCESS or FAILED falls through to the same offline
            // message.
            if (mCallBack != null) {
                mCallBack.callbackError("当前网络不可用，请先连接Internet！");
            }

        }
    }


    private static class BaseTask implements Runnable {

        private Context context;
        private RequestModel mRequestModel;
        private Handler handler;
        /**
         * ISCONTEXT is 0 when a Context was supplied and 1 otherwise; in the second constructor
         * context stays null.
         */
        private int ISCONTEXT;

        public BaseTask(Context context, RequestModel rMode, Handler handler) {
            this.context = context;
            mRequestModel = rMode;
            this.handler = handler;
            ISCONTEXT = 0;
        }

        public BaseTask(RequestModel rMode, Handler handler) {
            ISCONTEXT = 1;
            mRequestModel = rMode;
            this.handler = handler;
        }

        /**
         * 线程中的run方法，异步POST请求，无返回值！请求结果，采用HANDLER异步获取到
         */
        public void run() {
            // Message.obtain takes a pooled message; every path below fills it and sends it
            // exactly once.
            Message message = Message.obtain();
            try {

                // The short-circuit order matters: when ISCONTEXT is 1, hasNetwork is never
                // called, so the null context is never dereferenced.
                if (ISCONTEXT == 1 || hasNetwork(context)) {
                    Object obj = post(mRequestModel);
                    message.what = SUCCESS;
                    message.obj = obj;
                    handler.sendMessage(message);
                } else {
                    message.what = FAILED;
                    message.obj = null;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                // Exceptions that post does not catch land here, such as a runtime exception from
                // the parser or a null map value in buildNameValuePair. They reach the caller as
                // FAILED, which shows the offline message.
                message.what = FAILED;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * POST请求提交严求
     *
     * @param rMode MODE
     * @return POST返回的结果对象，一般是开发者自定义的PARSER解析类的MODE对象！
     */
    public static Object post(RequestModel rMode) {
        HttpClient httpClient = null;
        Object obj = null;
        try {
            // Null or empty params, or an empty URL, return null without any network call. The
            // handler then reports this as a request error.
            if (rMode.params == null || rMode.params.size() <= 0 || TextUtils.isEmpty(rMode.requestUrl)) {
                return null;
            }
            HttpParams httpParams = new BasicHttpParams();
            // Both the connect timeout and the socket read timeout are 10000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(rMode.requestUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(buildNameValuePair(rMode.params), HTTP.UTF_8));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Only status 200 is parsed; any other status leaves obj null.
            if (httpResponse.getStatusLine()
                    .getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                // The request model's parser turns the UTF-8 body into the result object. A
                // JSONException is logged, and the method returns null.
                obj = rMode.baseParser.parseJSON(result);
            }
        } catch (ClientProtocolException e) {
            LogHelper.e(TAG, e.getLocalizedMessage(), e);
        } catch (IOException e) {
            LogHelper.e(TAG, e.getLocalizedMessage(), e);
        } catch (JSONException e) {
            LogHelper.e(TAG, e.getLocalizedMessage(), e);
        } finally {
            // A new client is built for each call, so shutting down its connection manager here
            // releases that call's connections on every path, including the early return.
            if (httpClient != null) {
                httpClient.getConnectionManager()
                        .shutdown();
            }
        }
        return obj;
    }

    /**
     * Follows the same flow as post, but sends the params in the URL query. BaseTask never calls
     * it, so callers use it directly and must run it off the main thread themselves.
     */
    public static Object get(RequestModel rMode) {
        DefaultHttpClient httpClient = null;
        Object obj = null;
        try {

            if (rMode.params == null || rMode.params.size() <= 0 || TextUtils.isEmpty(rMode.requestUrl)) {
                return null;
            }
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            httpClient = new DefaultHttpClient(httpParams);
            // paramsGet returns null only for null params or an empty URL, and the guard above
            // already excludes both.
            HttpGet httpGet = new HttpGet(paramsGet(rMode.params, rMode.requestUrl));
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine()
                    .getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                obj = rMode.baseParser.parseJSON(result);
            }
        } catch (ClientProtocolException e) {
            LogHelper.e(TAG, e.getLocalizedMessage(), e);
        } catch (IOException e) {
            LogHelper.e(TAG, e.getLocalizedMessage(), e);
        } catch (JSONException e) {
            LogHelper.e(TAG, e.getLocalizedMessage(), e);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager()
                        .shutdown();
            }
        }
        return obj;
    }

    /**
     * 通过使用系统提供的CONNECTIVITY网络检测，判断本地是否有网络连接
     *
     * @param context 作用上下文对象
     * @return 网络状态，即有网无网
     */
    public static boolean hasNetwork(Context context) {
        // Returns true only when there is an active network that reports itself available; context
        // must be non-null.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * 获取本地网络类型
     *
     * @param context 作用上下文
     * @return 本地网络类型
     */
    public static Integer getNetworkType(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // Returns null rather than a type code when there is no active, available network, so
        // callers must check for null before unboxing.
        if (info != null && info.isAvailable()) {
            return info.getType();
        }
        return null;
    }

    /**
     * 根据HASHMAP键-值对构造POST请求到服务器，
     *
     * @param params 要POST的键-值对
     * @return POST请求的KV格式数据
     */
    public static List<NameValuePair> buildNameValuePair(HashMap<String, Object> params) {
        // A null map yields an empty list. A null value throws NullPointerException from toString.
        // The order of pairs follows HashMap iteration, not insertion.
        List<NameValuePair> mList = new ArrayList<NameValuePair>();

        if (params == null) {
            return mList;
        }

        // The lock protects the iteration only against other code that also synchronizes on this
        // same map instance.
        synchronized (params) {
            Iterator iterator = params.keySet()
                    .iterator();
            while (iterator.hasNext()) {

                Object key = iterator.next();
                mList.add(new BasicNameValuePair(key.toString(), params.get(key)
                        .toString()));
            }

            return mList;
        }
    }

    /**
     * 转化为PARAMS形文数据
     *
     * @param params 请求参数
     * @param url    请求地址
     * @return URL STRING
     */
    public static String paramsGet(HashMap<String, Object> params, String url) {

        if (params == null || TextUtils.isEmpty(url)) {
            return null;
        }

        synchronized (params) {
            StringBuilder sb = new StringBuilder(url);
            // An empty map returns the bare URL with no "?".
            if (params.size() <= 0) {
                return sb.toString();
            }
            sb.append("?");

            Object key = null;
            for (Iterator iterator = params.keySet()
                    .iterator(); iterator.hasNext(); ) {
                key = iterator.next();

                try {
                    // Only values are URL-encoded; keys are appended as their plain toString form.
                    // For example, url "base" with {"q": "a b"} builds "base?q=a+b&", which the
                    // final step trims to "base?q=a+b".
                    sb.append(key)
                            .append("=")
                            .append(URLEncoder.encode(params.get(key)
                                    .toString(), HTTP.UTF_8))
                            .append("&");
                } catch (UnsupportedEncodingException e) {
                    LogHelper.d(TAG, e.getLocalizedMessage());
                }
            }
            // Drops the "&" that follows the last appended pair.
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
    }

    /**
     * Description: 回调数据处理监听
     */
    public interface DataCallback<T> {

        /**
         * 回调请求成功并取得正确数据--->只回调一次！
         *
         * @param object 从服务器返回并解析后的对象
         */
        void callbackSuccess(T object);

        /**
         * 回调请求失败或出现错误--->只回调一次！
         *
         * @param msg 错误提示信息
         */
        void callbackError(String msg);
    }
}
