/*
 * Keeps a process-wide list of Activities in the order they were added, so that the newest one or
 * all of them can be finished. The single instance is created lazily with double-checked locking
 * on a private lock. Every list change is synchronized on that instance.
 */
package com.sdk.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/** **********************************************************************************
 * 类说明：
 * ExitAppUtils
 * 
 * 描述：退出管理类
 **********************************************************************************/

public class ExitAppUtils {
	private static ExitAppUtils instance;
	private static byte[] lock = new byte[0];
	private List<Activity> mActivityList = new LinkedList<Activity>();

	private ExitAppUtils() {
	}

	public static ExitAppUtils getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ExitAppUtils();
				}
			}
		}

		return instance;
	}

	/**
	 * 添加Activity
	 * 
	 * @param activity
	 */
	synchronized public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}
	
	public void delActivity(Activity activity) {
		synchronized (this) {
			// The list is null only while exit is running, so removals made then are skipped.
			if (mActivityList != null) {
				for (Activity activityI : mActivityList) {
					if (activityI.equals(activity)) {
						// The loop breaks right after removing, because continuing to iterate a
						// LinkedList changed this way would throw ConcurrentModificationException.
						mActivityList.remove(activity);
						break;
					}
				}
			}
		}
	}
	
	synchronized public void exitCurrent() {
		if(mActivityList.size() > 0){
			Activity activity = mActivityList.get(mActivityList.size() - 1);
			// delActivity also locks on this object; the lock is reentrant, so calling it from
			// this synchronized method does not block.
			delActivity(activity);
			activity.finish();
		}
	}

	/**
	 * 销毁所有的Activity
	 */
	public void exit() {
		// 遍历期间暂时置空列表，使delActivity不修改正在遍历的列表
		synchronized (this) {
			List<Activity> tempActList = this.mActivityList;
			mActivityList = null;
			for (Activity temp : tempActList) {
				temp.finish();
			}
			tempActList.clear();
			mActivityList = tempActList;
		}
	}
}
