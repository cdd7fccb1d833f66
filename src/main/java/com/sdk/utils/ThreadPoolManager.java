/*
 * Lazily creates one shared cached thread pool; getInstance is synchronized, so concurrent first
 * calls still build a single instance.
 */
package com.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the SDK's background requests.
 */
public class ThreadPoolManager {

	private static ThreadPoolManager sInstance;
	private final ExecutorService mService = Executors.newCachedThreadPool();

	public static synchronized ThreadPoolManager getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolManager();
		}
		return sInstance;
	}

	public void addTask(Runnable runnable) {
		// A cached pool reuses idle threads and creates new ones without limit, so tasks never
		// queue behind each other.
		mService.execute(runnable);
	}
}
