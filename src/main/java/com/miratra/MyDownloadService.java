/*
 * An Android bound service downloads a list of files over HTTP into local storage. It can also
 * fetch single images on request, named by numeric id. CFilesData keeps the list's lines of the
 * form name:md5 and splits them three ways: a general list, a priority queue of ids, and a map of
 * entries being downloaded. Each of its methods locks the instance. startDownloadService builds a
 * ThreadPoolManager whose workers take a priority entry (or a general one), download it to a
 * temporary file, check its MD5 prefix and rename it into place. For priority entries a worker
 * posts a success message to the main-thread handler, which calls into Cocos2dxHelper. Workers
 * periodically rewrite the unfinished part of the list back to the list file.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Clients bind, get this instance through ServiceBinder's getService, call startDownloadService,
 * and then may queue single images with addAImageDownload.
 */
@SuppressLint("HandlerLeak")
public class MyDownloadService extends Service {
	public static final String TAG = "System.out";
	
	/**
	 * Message code and bundle keys for requests that addAImageDownload hands to the pool's looper
	 * thread.
	 */
	public final int MAIN_ADDFILE = 101;
	public final String MAIN_FILENAME_ID = "uId";
	public final String MAIN_FILENAME_ORIG = "origName";
	public final String MAIN_FILENAME_ADDFIRST = "addFirst";
	
	/**
	 * Message codes that workers and CFilesData post to downloadHandler on the main looper.
	 */
	public final int DOWNLOAD_STATUS_STOP = 1;
	public final int DOWNLOAD_STATUS_SUCCESS = 2;
	public final String DOWNLOAD_FILENAME_ORIG = "origName";
	
	/**
	 * Runs on the main thread. STOP tears the pool down after a worker finds no network. SUCCESS
	 * passes the requested original name to the native side.
	 */
	private Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
	        	case DOWNLOAD_STATUS_STOP:
	        		stopDownloadService();
	        		break;
	        	case DOWNLOAD_STATUS_SUCCESS:
	        		Cocos2dxHelper.nativeDownloadAImage(msg.getData().getString(DOWNLOAD_FILENAME_ORIG));
	        		break;
	        	default:
	        		break;
        	}
        }
     };
	
	/**
	 * The pool in use, or null when none is running; a new one is created on each start.
	 */
	private volatile ThreadPoolManager threadpool = null;
    private final IBinder servicebinder = new ServiceBinder();
	private CFilesData downloadFilesData = null;
	
    /**
     * Holds pools that were asked to stop but whose threads had not finished yet; the list is
     * created in onCreate.
     */
    private ArrayList<ThreadPoolManager> garbages;
	
	/**
	 * Does nothing when no pool is running. mLooperHandler is assigned later on the looper thread,
	 * so until then the request goes straight into the locked CFilesData.
	 */
	public void addAImageDownload(long uId, String origName, boolean addFirst) {
		if (threadpool != null) {
			if (threadpool.mLooperHandler != null) {
				Handler handler = threadpool.mLooperHandler;
				Message msg = new Message();
				msg.what = MAIN_ADDFILE;
				Bundle bundle = new Bundle();
				bundle.putLong(MAIN_FILENAME_ID, uId);
				bundle.putString(MAIN_FILENAME_ORIG, origName);
				bundle.putBoolean(MAIN_FILENAME_ADDFIRST, addFirst);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			else {
				downloadFilesData.addPriImage(uId, origName, addFirst);
			}
		}
	}
	
	/**
	 * The file list is read from disk only the first time; later starts keep the same CFilesData
	 * and reset it, moving unfinished entries back into the queues.
	 */
	public boolean startDownloadService(int threadnum, String filelstpath, String urlroot, String saveroot) {
		if (threadpool != null) {
			stopDownloadService();
		}
		
		if (downloadFilesData == null) {
			downloadFilesData = new CFilesData(filelstpath, urlroot, saveroot);
		}
		else {
			downloadFilesData.reset(urlroot, saveroot);
		}
		
		// With 20 or fewer entries there is no looper thread and only one worker. For example, 15
		// entries with threadnum 4 gives a pool of 1 thread, while 100 entries with threadnum 3
		// gives 4 threads.
		boolean hasLooperTask = (downloadFilesData.getFilesListSize() > 20);
		if (!hasLooperTask) {
			threadnum = 1;
		}
		
		threadpool = new ThreadPoolManager(threadnum, hasLooperTask);
		threadpool.startDownload();
		
		return true;
	}
	
	//如果线程池正在关闭过程中，就返回FALSE
	public boolean stopDownloadService() {
		// The result is false when the pool's threads are still running; such a pool is kept in
		// garbages, while threadpool is cleared either way.
		boolean success = true;
		if (threadpool != null) {
			//对于线程池正在关闭中，或者正常关闭完等情况不再重新关闭
			if (!threadpool.isShutdown()) {
				// Sets the shutdown flag, quits the looper thread and interrupts the workers.
				threadpool.stopDownload();
			}
			//对于线程池未完全真正关闭的，需要等待时间关闭
			if (!threadpool.isTerminated()) {
				garbages.add(threadpool);
				success = false;
			}
			//这个时候既使正在关闭过程中，就认为从外边来看，已经关闭完毕，可以重新设置线程池了。
			threadpool = null;
		}
		
		return success;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        return servicebinder;
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        garbages = new ArrayList<ThreadPoolManager>();
    }
           
    @Override
    public void onDestroy() {
        // Stops the pool so its threads are told to end along with the service.
        stopDownloadService();
        super.onDestroy();
    }
	
	/**
	 * One download job: the list key, the local target path, the source URL, and whether the
	 * worker must rewrite the list file before downloading.
	 */
	public class CEntryData {
		public String name;
		public String path;
		public String url;
		public boolean mSaving = false;
		public CEntryData(String name, String path, String url, boolean save) {
			this.name = name;
			this.path = path;
			this.url = url;
			this.mSaving = save;
		}
	}
	
	/**
	 * A queued single-image request: name is the numeric id as text, origName is the name reported
	 * back to the native side on success.
	 */
	private class CPriorityData {
		public String name;
		public String origName;
		public CPriorityData(String n, String o) {
			this.name = n;
			this.origName = o;
		}
	}
	
	/**
	 * mDownloadingList maps each active name to its original name: null for general entries,
	 * non-empty for priority requests, and "" after a failed download.
	 */
	private class CFilesData {
		public HashMap<String, String> mDownloadingList;
		public ArrayList<String> mFilesList = null;
		public HashMap<String, String> mFilesMD5 = null;
		private String mUrlRoot;
		private String mSavePath;
		private String mSaveRoot;
		public String mFilePath;
		private boolean mSaving = false;
		private int mSaveCounter = 0;
		private LinkedList<CPriorityData> mPriFilesList;
		
		public CFilesData(String filepath, String root, String save) {
			mUrlRoot = root;
			mSaveRoot = save;
			// Names without an extension are stored under this mini/ folder.
			mSavePath = mSaveRoot + "mini/";
			
			File istempfile = new File(mSavePath);
			if (!istempfile.exists())
				istempfile.mkdir();
			
			mPriFilesList = new LinkedList<CPriorityData>();
			mDownloadingList = new HashMap<String, String>();
			
			mFilePath = filepath;
			loadFilesList(mFilePath);

			//保证数据类加载，不会因为分割错误而返回空
			if (mFilesList == null)
				mFilesList = new ArrayList<String>();
			if (mFilesMD5 == null)
				mFilesMD5 = new HashMap<String, String>();
		}
		
		/**
		 * Expected layout: a first line starting with "ver", then a line holding an integer used
		 * only as initial capacity, then lines such as "a.png:1a2b3c4d". Lines of two characters
		 * or fewer are skipped. A line without ':' throws, which the catch swallows: the result is
		 * false, but the entries already read are kept.
		 */
		private boolean loadFilesList(String pathname) {
			File dlfiles = new File(pathname);
			if (!dlfiles.exists())
				return false;
			
			boolean result = false;
			FileInputStream fis = null;
			Scanner scan = null;
			try {
				fis = new FileInputStream(dlfiles);
				scan = new Scanner(fis);
				int numofline = 0;
				
				//判断版本号
				if (!scan.hasNextLine())
					return result;
				String str = scan.nextLine();
				if (!str.startsWith("ver")) {
					Log.d(TAG, "dlfiles.lst is invalid 1");
					return result;
				}
				
				//取得空间总数值
				if (!scan.hasNextLine())
					return result;
				String numstr = scan.nextLine();
				try {
					numofline = Integer.parseInt(numstr);
				}
				catch(NumberFormatException nfe) {
					Log.d(TAG, "dlfiles.lst is invalid 2");
					return result;
				}
			
				//预先初始化空间
				mFilesList = new ArrayList<String>(numofline);
				mFilesMD5 = new HashMap<String, String>(numofline);
				
				//循环读取每一行数据
				while(scan.hasNextLine()) {
					String line = scan.nextLine();
					if (line != null && line.length() > 2) {
						String[] split = line.split(":");
						mFilesList.add(split[0]);
						mFilesMD5.put(split[0], split[1]);
					}
				}
				result = true;
			} catch(Exception e) {
				
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e1) {};
				if (scan != null)
					scan.close();
			}
			
			return result;
		}

		/**
		 * Runs before a restart so that entries abandoned by the old pool get downloaded again.
		 */
		public void reset(String root, String save) {
			synchronized (this) {
				
				//把现在已经下载中的内容重新加入缺省列表
				if (!mDownloadingList.isEmpty()) {
					for (Map.Entry<String, String> entry : mDownloadingList.entrySet()) {
						String sname = entry.getKey();
						String oname = entry.getValue();
						//判断是否是优先级文件，而且原文件名不为空，则加入优先级列表
						if ((oname != null) && (oname.length() > 0)) {
							CPriorityData pri = new CPriorityData(sname, oname);
							mPriFilesList.addLast(pri);
						}
						// Appended at the end, and getImage takes from the end, so these names are
						// retried first. Entries marked "" go only here, not into the priority
						// queue.
						mFilesList.add(sname);
						
					}
					mDownloadingList.clear();
				}

				//把一些状态标志回零
				mSaving = false;
				mSaveCounter = 0;
				
				//重新设置URLROOT和SAVEROOT到新的路径
				mUrlRoot = root;
				mSaveRoot = save;
				mSavePath = mSaveRoot + "mini/";
				File istempfile = new File(mSavePath);
				if (!istempfile.exists())
					istempfile.mkdir();
			}
		}
		
		public synchronized int getFilesListSize() {
			return mFilesList.size();
		}
		
		/**
		 * Checks run in order: the id is already queued; the id is already being downloaded; the
		 * file already exists; and only then is it queued.
		 */
		public void addPriImage(long uId, String origName, boolean addFirst) {
			//对队列首尾添加的问题，LIST本身就是这样支持的
			synchronized (this) {
				String sname = String.valueOf(uId);
				
				//如果已经存在于 优先下载列表，那么也直接返回
				Iterator<CPriorityData> it = mPriFilesList.iterator();
				while(it.hasNext()) {
					CPriorityData pri = it.next();
					if (pri.name.equals(sname)) {
						return;
					}
				}
				
				//如果已经正在下载中，且原文件名为空值或非空字符串时，只更新原文件名，不再放入优先列表
				if (mDownloadingList.containsKey(sname)) {
					String temp = mDownloadingList.get(sname);
					// An id marked "" after a failure falls through and is queued again as a
					// priority request.
					if (temp == null || temp.length() > 0) {
						mDownloadingList.put(sname, origName);
						return;
					}
				}
				
				//如果已经存在于存储空间，那么也直接通知Cocos2D-X去读取吧
				String pathname = mSavePath + sname;
				File file = new File(pathname);
				if (file.exists()) {
					Message msg = new Message();
					msg.what = DOWNLOAD_STATUS_SUCCESS;
					Bundle bundle = new Bundle();
					bundle.putString(DOWNLOAD_FILENAME_ORIG, origName);
					msg.setData(bundle);
					downloadHandler.sendMessage(msg);
					return;
				}
				
				
				CPriorityData pri = new CPriorityData(sname, origName);
				if (addFirst) {
					mPriFilesList.addFirst(pri);
				}
				else {
					mPriFilesList.addLast(pri);
				}
			}
		}
		
		/**
		 * Pops the head of the queue and marks it as downloading with its original name. Priority
		 * files always use the mini/ folder and never ask for a save.
		 */
		public synchronized CEntryData getPriImage() {
			if (mPriFilesList.size() <= 0)
				return null;
	    	
	    	CEntryData data = null;
	    	String pathname, urlname;
	    	
	    	CPriorityData pri = mPriFilesList.removeFirst();
    			mDownloadingList.put(pri.name, pri.origName);
    		
    		pathname = mSavePath + pri.name;
	    	urlname = mUrlRoot + "mini/" +  pri.name;
	    	data = new CEntryData(pri.name, pathname, urlname, false);
    	
	    	return data;
		}
		
		/**
		 * Walks from the end of the list and removes each name it visits. Names already
		 * downloading or already on disk are dropped and the walk continues. For example, with the
		 * list [x.png, y, z.png] and z.png missing, the first call returns path saveRoot+"z.png"
		 * and URL urlRoot+"z.png".
		 */
		public CEntryData getImage() {
			synchronized (this) {
				int filesize = mFilesList.size();
				if (filesize <= 0)
					return null;
				
				CEntryData data = null;
				String pathname, urlname;
				
				//从列表末尾循环查找第一个需要下载的文件
				do {
					filesize--;
					// Counts every removed name, skipped ones included.
					mSaveCounter++;
					String spathname = mFilesList.remove(filesize);
					if (!mDownloadingList.containsKey(spathname)) {
						//通过简单的判断，选择是打包文件目录，还是公共目录
						//这样的话，必须要求所有的image，video要求其后缀，所有的dlfiles.lst文本文件没有后缀
						int pos = spathname.lastIndexOf('.');
						if (pos == -1) {
							
							pathname = mSavePath + spathname;
							urlname = mUrlRoot + "mini/" +  spathname;
						}
						else {
							pathname = mSaveRoot + spathname;
							urlname = mUrlRoot + spathname;
							
							// Creates the parent folders of a nested name such as "img/a.png"
							// before the download writes there.
							int posof = pathname.lastIndexOf('/');
							String filedir = pathname.substring(0, posof + 1);
							File file = new File(filedir);
							if (!file.exists()) {
								file.mkdirs();
							}
						}

						File ftemp = new File(pathname);
						if (!ftemp.exists()){
							mDownloadingList.put(spathname, null);
							
							boolean save;
							// Every 20th removed name, or the last one, asks for a save, unless a
							// save is already running. mSaving makes only one worker write the
							// file at a time.
							if (mSaveCounter >= 20 || filesize == 0) {
								//当正在保存时，不能从新执行
								if (!mSaving) {
									mSaving = true;
									mSaveCounter = 0;
									save = true;
									
								}
								else {
									save = false;
								}
								
							}
							else {
								save = false;
							}
							
							data = new CEntryData(spathname, pathname, urlname, save);
							return data;
						}
					}
				} while(filesize > 0);
				return null;
			}
		}
		
		//返回的是原文件名
		public synchronized String doneImage(String name) {
			// Returns null for general entries, so only priority downloads trigger a notification.
			return mDownloadingList.remove(name);
		}
		
		//异常退出时把该条目重定向为没有原文件名，即为普通列表，用户重新进入会再下载
		public synchronized void redoImage(String name) {
			// The entry stays in the downloading map, so a save still writes it to the list file
			// and getImage will not pick it again in this run, while addPriImage can queue it
			// again.
			mDownloadingList.put(name, "");
		}
		
		public synchronized void doneSave() {
			mSaving = false;
		}
		
		//总记录不为空、当前列表为空、当前正在下载数据也全部结束时，这时就需要最终强制写一下文件
		public synchronized boolean needForceSave() {
			// Claims the save flag in the same locked step, so a single worker does the final
			// write.
			if (!mSaving && mFilesMD5.size() > 0 && mFilesList.isEmpty() && mDownloadingList.isEmpty()) {
				mSaving = true;
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * A fixed pool of mNum download workers, plus one extra thread running a message looper when
	 * mHasLooperTask is set.
	 */
	private class ThreadPoolManager {
		private int mNum;
		private ExecutorService mService;
		/**
		 * Read by workers between steps and inside the read loop; volatile so that a stop called
		 * on another thread is seen.
		 */
		private volatile boolean mShutdown = false;
		public Handler mLooperHandler = null;
		private boolean mHasLooperTask;
		
		public ThreadPoolManager(int num, boolean looper) {
			mNum = num;
			mHasLooperTask = looper;
			int total = mHasLooperTask ? (mNum + 1) : mNum;
			mService = Executors.newFixedThreadPool(total);
		}
		
		public boolean isTerminated() {
			return mService.isTerminated();
		}
		
		public boolean isShutdown() {
			return mShutdown;
		}
		
		/**
		 * The same Runnable is submitted mNum times; it keeps its state in local variables, so the
		 * copies run side by side.
		 */
		public void startDownload() {
			if (mHasLooperTask)
				mService.execute(mLooperTask);
			for (int i=0; i<mNum; i++)
				mService.execute(mDownloadTask);
		}
		
		/**
		 * Quitting the looper ends Looper.loop, which lets the looper task return; shutdownNow
		 * interrupts the workers.
		 */
		public void stopDownload() {
			mShutdown = true;
			if (mLooperHandler != null) {
				mLooperHandler.removeCallbacksAndMessages(null);
				mLooperHandler.getLooper().quit();
			}
			mService.shutdownNow();
		}
		
		private Runnable mLooperTask = new Runnable() {
			@Override
			public void run() {
				// Sets a StrictMode policy for this thread only, logging its disk and network
				// access.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads()
						.detectDiskWrites()
						.detectNetwork()
						.penaltyLog()
						.build());
				// Must come before the Handler below, which binds to the looper of the thread that
				// creates it.
				Looper.prepare();
				mLooperHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case MAIN_ADDFILE:
								if (downloadFilesData != null) {
									Bundle bundle = msg.getData();
									long uId = bundle.getLong(MAIN_FILENAME_ID);
									String origName = bundle.getString(MAIN_FILENAME_ORIG);
									boolean addFirst = bundle.getBoolean(MAIN_FILENAME_ADDFIRST);
									downloadFilesData.addPriImage(uId, origName, addFirst);
								}
								break;
						}
					}
				};
				Looper.loop();
			}
		};
		
		private Runnable mDownloadTask = new Runnable() {
			@Override
			public void run() {
				
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		   				.detectDiskReads()
		   				.detectDiskWrites()
		   				.detectNetwork()
		   				.penaltyLog()
		   				.build());
				
				// Each pass takes one entry, saves the list if asked, then downloads the entry or
				// sleeps.
				while(true) {
					if (mShutdown)
						break;
					
					//先把网络连接放在这里每次链接之前例行确认，如果没有网络，就不应该读取文件等处理了
					//如果无论是WIFI网络还是手机上网连接都没有连接，就重新退出下载服务
					if (!(Cocos2dxHelper.isEnableWIFI() || Cocos2dxHelper.isEnableInternet())) {
						// With neither Wi-Fi nor mobile data, the main thread is asked to stop the
						// whole service and this worker exits.
						Message msg = new Message();
						msg.what = DOWNLOAD_STATUS_STOP;
						downloadHandler.sendMessage(msg);
						break;
					}
				
					CEntryData data = null;
					// Exceptions from the queues are swallowed and leave data null, which leads to
					// the sleep below.
					try {
						//先尝试加载优先列表中的数据，如果为空，才选择通用列表。
						data = downloadFilesData.getPriImage();
						if (data == null) {
							data = downloadFilesData.getImage();
						}
					} catch(Exception e) {
				
					}
			
					if (mShutdown)
						break;
			
					//取得的条目要求保存时，或者列表与正在下载列表都已为空需要强制保存时，把剩余的下载列表写回文件
					if ((data != null && data.mSaving) || 
							(data == null && downloadFilesData.needForceSave())) {
						// Writes the same layout that loadFilesList reads; the count line is the
						// remaining plus the active entries. Active entries come first so that
						// they are fetched last on the next run.
						File file = new File(downloadFilesData.mFilePath);
						try {
							FileOutputStream fos = new FileOutputStream(file);
						
							String sbTemp = String.valueOf(downloadFilesData.mFilesList.size() + 
									downloadFilesData.mDownloadingList.size()) + "\n";
							String sbHead = "ver1.0\n" + sbTemp;
							fos.write(sbHead.getBytes());
						
							if (!downloadFilesData.mDownloadingList.isEmpty()) {
								StringBuilder data2 = new StringBuilder();
								synchronized(downloadFilesData) {
									Set<String> keys2 = downloadFilesData.mDownloadingList.keySet();
									for (String skey : keys2) {
										String md5 = downloadFilesData.mFilesMD5.get(skey);
										data2.append(skey + ":" + md5 + "\n");
									}
								}
								fos.write(data2.toString().getBytes());
							}
							
							// The general list is copied 48 names per lock, so other threads can
							// take entries during the write; 100 names are written as 48, 48 and
							// 4.
							int order = 0;
							while(order < downloadFilesData.mFilesList.size()) {
								int readnum = 0;
								StringBuilder data3 = new StringBuilder();
								synchronized(downloadFilesData) {
									ArrayList<String> filelist = downloadFilesData.mFilesList;
									while(readnum < 48 && order < filelist.size()) {
										String sname = filelist.get(order);
										String md5 = downloadFilesData.mFilesMD5.get(sname);
										data3.append(sname + ":" + md5 + "\n");
										readnum++;
										order++;
									}
								}
								fos.write(data3.toString().getBytes());
							}
						
							fos.flush();
							fos.close();
						} catch(IOException e2) {

						}
						// Releases the save flag even when writing failed.
						downloadFilesData.doneSave();
					}
			
					if (mShutdown)
						break;

					if (data != null) {
						boolean success = false;
						String oname = null;
						//正常下载中
							String saveosName = data.path;
							// Any leftover temporary file from an earlier attempt is deleted
							// before a fresh download.
							String savetemp = saveosName + ".df";
							File tempfile = new File(savetemp);
							if (tempfile.exists()) {
								tempfile.delete();
							}
							long sumsize = 0;
							long downsize = 0;
							
							InputStream in = null;
							RandomAccessFile raf = null;
							try {
				        		URL urlos = new URL(data.url);
				        		HttpURLConnection conn = (HttpURLConnection) urlos.openConnection();
				        		conn.setConnectTimeout(10 * 1000);
				        		conn.setReadTimeout(10 * 1000);
				        		// Asks for an uncompressed body so that the number of bytes read
				        		// can match Content-Length.
				        		conn.setRequestProperty("Accept-Encoding", "identity");
				        		// 根据响应获取文件大小
				        		sumsize = conn.getContentLength();
								// 获得读取相应数据的流
								in = conn.getInputStream();
								raf = new RandomAccessFile(tempfile, "rwd");
								// Reserves the full length up front when the server reports it.
								if (sumsize > 0)
									raf.setLength(sumsize);
								byte[] buffer = new byte[64 * 1024];
								int offset = 0;
								// Reading stops on shutdown, at the reported length, or at end of
								// stream. With no Content-Length (-1) nothing is read, and the
								// check below fails because 0 is not -1.
								while (!mShutdown && downsize < sumsize
										&& ( (offset = in.read(buffer)) != -1)) {
									raf.write(buffer, 0, offset);
									downsize += offset;
								}
								//下载过程中，由于中断下载啊，数据个数不等于实际大小啊，什么异常情况等等都会引起本条件失败
								//本条件成功，就应该是下载成功的正常条件，但是还要加上MD5比较，才最终能真正确认成功
								if (downsize == sumsize) {
									success = true;
								}
					
							} catch (Exception e) {
								
							} finally {
								if (in != null) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (raf != null) {
									try {
										raf.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							if (success) {
								boolean realsuccess = false;
								tempfile = new File(savetemp);
								if (tempfile.exists()) {
									String MD5 = CCMD5.getFileMD5(tempfile);
									if (MD5 != null) {
										// Only the first eight characters of the computed digest
										// are compared with the list's value; a mismatch deletes
										// the temporary file.
										String realMD5 = MD5.substring(0, 8);
										if (realMD5.equals(downloadFilesData.mFilesMD5.get(data.name))) {
											tempfile.renameTo(new File(saveosName));
											realsuccess = true;
										}
										else {
											tempfile.delete();
										}
									}
								}
								
								if (realsuccess) {
									success = true;
									// Only a verified file leaves the downloading map; any other
									// outcome is marked for retry below.
									oname = downloadFilesData.doneImage(data.name);
								}
								else {
									success = false;
								}
							}
						
						//如果确认下载成功了，且原文件名不为空，就通知Cocos2D-X去读取
						if ((success) && (oname != null) && (oname.length() > 0)) {
							// Only priority entries carry a non-empty original name, so general
							// files finish without a message.
							Message msg = new Message();
							msg.what = DOWNLOAD_STATUS_SUCCESS;
							Bundle bundle = new Bundle();
							bundle.putString(DOWNLOAD_FILENAME_ORIG, oname);
							msg.setData(bundle);
							downloadHandler.sendMessage(msg);
						}
				
						//异常退出时或者下载失败时把该条目重定向为没有原文件名，即为普通列表，用户重新进入会再下载
						if (!success) {
							// Covers both a failed transfer and a failed MD5 check.
							downloadFilesData.redoImage(data.name);
						}
					}
					else {
						try {
							// With nothing to fetch, the worker polls every 3 seconds; an
							// interrupt from shutdownNow ends it.
							Thread.sleep(3000);
						} catch(InterruptedException e) {
							break;
						}
					}
				}
			}
		};
	}
	
	/**
	 * Gives bound clients direct access to the running service instance.
	 */
	public class ServiceBinder extends Binder {
        
        public MyDownloadService getService() {
            return MyDownloadService.this;
        }
    }
}
