package com.sdk.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** **********************************************************************************
 * 类说明：
 * AjaxWait.java 
 * 
 * 描述：用于判断sdk登录结果
 **********************************************************************************/

public class AjaxWait {
	private static AjaxWait instance;
	private static int responseTimeout = 50000; // 默认最大等待时间
	private static byte[] waitForResponse = new byte[0];
	/**
	 * Keys are held weakly, so an entry can disappear once nothing else references its key string.
	 */
	private WeakHashMap<String, Object> responses = new WeakHashMap<String, Object>();
	private Map<String, Object> requests = new HashMap<String, Object>();

	private AjaxWait() {
	}

	public static AjaxWait getInstance() {
		if (instance == null)
			instance = new AjaxWait();
		return instance;
	}

	/**
	 * 发起一个请求，返回收到的请求结果，使用默认超时时间
	 * 
	 * @return
	 */
	public Object request(String requestKey) throws Exception {
		return getInstance().request(requestKey, 0);
	}

	/**
	 * 激活了同步等待模式的请求 当前方法阻塞调用方的线程，直到返回响应包后，将响应结果返回给调用方， 或当执行超过或等于参数specifiedTimeout的时间后，抛出异常。
	 * 
	 * @param requestKey
	 * @param specifiedTimeout
	 *            指定超时时间，传入0表示使用默认超时时间
	 * @return
	 * @throws Exception
	 */
	public Object request(String requestKey, int specifiedTimeout)
			throws Exception {

		try {
			if (specifiedTimeout == 0) {
				specifiedTimeout = responseTimeout;
			}
			long beginTime = System.currentTimeMillis();
			long endTime = beginTime + specifiedTimeout;
			requests.put(requestKey, "");
			// Poll interval is a fifth of the timeout, at least 1 ms: 0 becomes 50000 ms, which wakes
			// every 10000 ms. received() never notifies, so a result is only seen on the next wake-up.
			long timeoutCounter = Math.max(1, Math.round(specifiedTimeout / 5));
			while (beginTime < endTime) {
				synchronized (waitForResponse) {
					try {
						if (!responses.containsKey(requestKey)) {
							waitForResponse.wait(timeoutCounter);
						} else {
							return responses.get(requestKey);
						}
					} catch (InterruptedException e) {
						throw new Exception("内部处理异常." + e);
					}
					beginTime = System.currentTimeMillis();
				}
			}
			// Reached when the deadline passes with no response. A negative timeout ends here at
			// once.
			throw new Exception("获取值fail");
		} finally {
			// A response is consumed once: it is removed whether it was returned, timed out or
			// interrupted.
			remove(requestKey);
			requests.remove(requestKey);
		}
	}

	/**
	 * 获取一个请求对象的最终结果
	 * 
	 * @param requestKey
	 * @return
	 */
	public Object getResponse(String requestKey) {
		if (responses.containsKey(requestKey)) {
			return responses.get(requestKey);
		}
		return null;
	}

	/**
	 * 接收返回结果
	 * 
	 * @param requestKey
	 * @param data
	 */
	public void received(String requestKey, Object data) {
		// Overwrites any earlier result under the same key.
		synchronized (waitForResponse) {
			responses.put(requestKey, data);
		}
	}

	/**
	 * 移除已经收到的返回结果
	 * 
	 * @param requestKey
	 */
	public void remove(String requestKey) {
		synchronized (waitForResponse) {
			responses.remove(requestKey);
		}
	}

}
