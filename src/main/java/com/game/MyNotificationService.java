/*
 * Runs a sticky background service that keeps a list of scheduled local notifications, stores each
 * one in SharedPreferences and posts it to the status bar when it falls due. Each intent sent to
 * onStartCommand carries a start type that adds, removes or clears messages, or switches between a
 * background-run mode and a foreground mode. Every change to the list is written to per-tag
 * preference keys and to a joined index of tags. A daemon Timer, rebuilt by setSchedule, calls
 * checkLocalPushStatue, which shows messages up to an hour past due, reschedules repeating ones
 * and drops the rest. The static list is shared by the caller's thread and the timer thread, and
 * each access to it synchronizes on the list.
 */
package com.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.miratra.MyNotificationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A started service: it returns no binder, so callers talk to it only through startService
 * intents. State survives between commands in the static list, the static timer and preferences.
 */
public class MyNotificationService extends Service 
{
	public MyNotificationService(){}
	/**
	 * Ignores its argument; a service gets its Context from the framework when the system creates
	 * it through an intent.
	 */
	public MyNotificationService(Context context){}

	private static final String NOTIF_KEY_ALL_TAGS = "notif_alltags";				//所有保存的消息tag，格式：num_num_num…
	/**
	 * Per-message keys are the prefix plus the decimal tag, so tag 7 is stored under
	 * notif_title_7, notif_msg_7, notif_time_7 and notif_repeat_7.
	 */
	private static final String NOTIF_KEY_TITLE = "notif_title_";						//消息标题
	private static final String NOTIF_KEY_MSG = "notif_msg_";								//消息内容
	private static final String NOTIF_KEY_TIME = "notif_time_";							//触发时间
	private static final String NOTIF_KEY_REPEAT = "notif_repeat_";					//重复类型
	private static final String NOTIF_SPLIT = "_";													//拼接分隔符
	
	private static final  String PREFS_NAME = "EnginePrefsName_";						//保存本地消息的prefs名称
	private static final  String TAG = "System.out";														//log标签
	
	/**
	 * The timer period differs by mode, but the local check is gated by its own interval. With 10
	 * s ticks, messages are still checked only about every 120 s, to the nearest tick.
	 */
	private static final  float sNotifCheckInterval = 60;						//非后台运行时的定时器检测频率。单位：秒
	private static final  int sCheckLocalNotifInterval = 120;				//本地消息检测频率。单位：秒
	private static final  int sCheckRemoteNotifInterval = 240;			//远程消息检测频率。单位：秒
	/**
	 * Measured in seconds from _startBackgroundRunTime. Ending the run only clears the flag; the
	 * timer keeps whatever period it already has.
	 */
	private static final  int BACKGROUND_RUN_DURA = 300;  					//后台运行的持续时长，用此变量控制运行时间
	private static final  float sBackgroundRunCheckInterval = 10;			//后台运行检测频率。单位：秒
	/**
	 * Static, so the list outlives one service instance within the process; it also serves as the
	 * lock object for every list access.
	 */
	private static List<MyNotificationMessage> mMessageList = new ArrayList<MyNotificationMessage>();	//本地待push消息列表
	
	private static Timer _timer = null;						//定时器
	/**
	 * Seconds since the epoch; starting at 0 makes the first timer tick run the local check at
	 * once.
	 */
	private long _lastChkLocalNotifTime = 0;
	private long _lastChkRemoteNotifTime = 0;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while the timer thread reads
	 * and resets them.
	 */
	private volatile boolean _bNeedBackgroundRun = false;  //是否处于后台运行状态
	private volatile long _startBackgroundRunTime = 0;     //开始后台运行的时间
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
    @Override
    public void onCreate() {
            super.onCreate();
            // Passing true forces a full rebuild from preferences even if the static list still
            // holds entries. The timer then starts ticking every 10 s.
            loadAllSavedNotifMsg(true);
            setSchedule(sBackgroundRunCheckInterval);
            // GameActivity.onDestroy broadcasts this inside the package: it starts the background run.
            registerReceiver(destroyReceiver, new IntentFilter("com.gzzhongw.action.destroy"));
    }
	
	private final BroadcastReceiver destroyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-enters the service through startService so the destroy handling runs in
			// onStartCommand like any other command.
			startService(new Intent(context, MyNotificationService.class).putExtra(GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_DESTROY_ACTIVITY));
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			// An intent without a start type counts as an init start.
			int startType = intent.getIntExtra(GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_START_FROM_INIT);
			switch (startType) 
			{
				case GameActivity.SERVICE_START_FROM_INIT:
				case GameActivity.SERVICE_START_FROM_GAME:
				{
					// Fills the list from preferences only when it is empty, so repeated starts do
					// not duplicate entries.
					loadAllSavedNotifMsg(false);
				}
				break;
				case GameActivity.SERVICE_ADD_MSG_FROM_GAME://添加通知
				{
					synchronized (mMessageList) //加锁，定时器线程也会访问列表
					{
						MyNotificationMessage message = null;
						try
						{
							// A missing extra or a failed cast leaves message null, and the intent
							// is ignored.
							message  = (MyNotificationMessage)intent.getSerializableExtra(GameActivity.MAIN_ACTIVITY_NAME);
						}
						catch(Exception e)
						{
							
						}
						
						if(message != null)
						{
							// The list is updated first so that updateAllTags rebuilds the index
							// including the new tag; a message with an existing tag replaces the
							// old one.
							addOrUpdateMessageInList(message);
							saveNotifMsg(message);
							updateAllTags();
						}
					}
				}
				break;
				case GameActivity.SERVICE_DESTROY_ACTIVITY://启动后台运行
				{
					// Reloads in case the list is still empty, then enters background mode with a
					// 10 s timer period.
					loadAllSavedNotifMsg(false);	
					_bNeedBackgroundRun= true;
					_startBackgroundRunTime = System.currentTimeMillis() / 1000;
					
					setSchedule(sBackgroundRunCheckInterval);
				}
				break;
				case GameActivity.SERVICE_REMOVE_NOTIF_MSG://移除某个push通知
				{
					synchronized (mMessageList) //加锁，定时器线程也会访问列表
					{
						// If the extra is missing, tag 0 is removed.
						int tag = intent.getIntExtra(GameActivity.SERVICE_REMOVE_TAG, 0);
						removeNotifMsgFromList(tag);
						String notifTag = "";
						try
						{
							notifTag = String.valueOf(tag);
						}
						catch(Exception e)
						{
							
						}
						if(!notifTag.isEmpty())
						{
							removeSaveNotification(notifTag);
						}
						// 清除小图标
						NotificationManager notificationManager = (NotificationManager) getSystemService(GameActivity.NOTIFICATION_SERVICE);
						// Notifications are posted with the tag as their id, so this cancels the
						// one shown for this message.
						notificationManager.cancel(tag);
						
						updateAllTags();
					}
				}
				break;
				case GameActivity.SERVICE_REMOVE_ALL_NOTIFS_MSG://移除所有的push通知
				{
					synchronized (mMessageList) //加锁，定时器线程也会访问列表
					{
						mMessageList.clear();
						
						// Saved keys are found through the tag index, so every tag it lists loses
						// its four keys before the index itself is emptied.
						String allTags = getStringForKey(NOTIF_KEY_ALL_TAGS, "");
						if(allTags != null && allTags.length() > 0)
						{
							String[] tags = allTags.split(NOTIF_SPLIT);
							for(String tag : tags)
							{
								if(tag == null || tag.length() <= 0)
								{
									continue;
								}
								removeSaveNotification(tag);
							}
							setStringForKey(NOTIF_KEY_ALL_TAGS, "");
						}
					}
				}
				break;
				case GameActivity.SERVICE_ACTIVITY_BACKGROUND://启动后台运行
				{
					_bNeedBackgroundRun= true;
					_startBackgroundRunTime = System.currentTimeMillis() / 1000;
					
					setSchedule(sBackgroundRunCheckInterval);
				}
				break;
				case GameActivity.SERVICE_ACTIVITY_FOREGROUND://停止后台运行
				{
					_bNeedBackgroundRun= false;
					_startBackgroundRunTime = 0;
					
					// Back in the foreground, the timer ticks every 60 s.
					setSchedule(sNotifCheckInterval);
				}
				break;
				default:
				break;
			}
		}
		
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system restart the service with a null intent, which skips the
        // switch; onCreate then reloads from preferences.
        return START_STICKY;
	}
	
    @Override
            public void onDestroy() 
    {
            // Pairs with the registration in onCreate; the timer is cancelled so its thread stops
            // ticking.
            unregisterReceiver(destroyReceiver);
            if(_timer != null)
            {
                    _timer.cancel();
                    _timer = null;
            }

            super.onDestroy();
    }
	
	//---几个重要的本地保存函数---------//
    public void setStringForKey(String key, String str) 
    {
		// Each call opens the same preference file and commits synchronously, so the value is on
		// disk before the method returns.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString(key, str);
		editor.commit();
    }
	
    public String getStringForKey(String key, String defaultStr) 
    {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getString(key, defaultStr);
    }
	
    public void removeStringForKey(String key) 
    {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor =settings.edit();
		editor.remove(key);
		editor.commit();
    }
    //---几个重要的本地保存函数---------//
	
    
    //----超时检测---------------------------//
    private void setSchedule(float interval)
	{
		//Cancel old
		if(_timer != null)
		{
			// Only one timer may run; cancelling the old one first stops two threads from checking
			// the list at once.
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		
		// A daemon thread does not keep the process alive by itself.
		_timer = new Timer(true/*daemon*/);
		   
		// The first run happens immediately (delay 0), then every interval seconds; for example,
		// 10 gives a period of 10000 ms.
		_timer.scheduleAtFixedRate(new TimerTask() 
	    {
	        @Override
	        public void run() 
	        {
	        	long curr = System.currentTimeMillis() / 1000;//以秒为单位
	        	if(_bNeedBackgroundRun)//检测后台运行续期
	        	{
	        		// Example: background started at 1000 s ends on the first tick at or after
	        		// 1300 s.
	        		if(_startBackgroundRunTime + BACKGROUND_RUN_DURA <= curr) //后台运行的时长超过阀值，停止后台运行
	        		{
	        			_bNeedBackgroundRun = false;
	            		_startBackgroundRunTime = curr;
	            		Log.d(TAG, "background run terminate");
	        		}
	        	}
	        	// Example: last check at 1000 with a 120 s interval, so the next check runs on the
	        	// first tick at or after 1120.
	        	if(_lastChkLocalNotifTime + sCheckLocalNotifInterval <= curr)//检测本地消息
	        	{
            		checkLocalPushStatue(curr);
            		_lastChkLocalNotifTime = curr;
	        	}
	        	if(_lastChkRemoteNotifTime + sCheckRemoteNotifInterval <= curr)//记录远程消息检测时间
	        	{
            		// Only the timestamp is recorded; this branch does no other work.
            		_lastChkRemoteNotifTime = curr;
	        	}
	        }
	    }, 0, (long)(1000 * interval));
	}
	//----超时检测---------------------------//
    
    //-----消息存储逻辑-----------------------//
    private void saveNotifMsg(MyNotificationMessage message) 
    {
    	String notifTag = "";
    	try
    	{
    		notifTag = String.valueOf(message._tag);
    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "saveNotifMsg error");
    		return;
    	}
		try
		{
			// Four separate commits; time and repeat type are stored as decimal strings that
			// loadAllSavedNotifMsg parses back.
			setStringForKey(NOTIF_KEY_TITLE + notifTag, message._title);
			setStringForKey(NOTIF_KEY_MSG + notifTag, message._message);
			setStringForKey(NOTIF_KEY_TIME + notifTag, String.valueOf(message._notifTime));
	    	setStringForKey(NOTIF_KEY_REPEAT + notifTag, String.valueOf(message._repeatType));
		}
		catch(Exception e)
		{
			
		}
    }
    
    /**
     * With allowLoadFromZero true the list is always cleared and rebuilt; with false nothing
     * happens unless the list is empty.
     */
    private void loadAllSavedNotifMsg(boolean allowLoadFromZero)
    {
		synchronized (mMessageList) //加锁，定时器线程也会访问列表
		{
			if(!allowLoadFromZero)
			{
				if(mMessageList.size() != 0)//非初始化程序，不能再load，不然会重复
				{
					return;
				}
			}
			
			mMessageList.clear();
			
			String allTags = getStringForKey(NOTIF_KEY_ALL_TAGS, "");
			if(allTags != null && allTags.length() > 0)
			{
				// Example: "3_7" yields tags 3 and 7; empty pieces from doubled separators are
				// skipped.
				String[] tags = allTags.split(NOTIF_SPLIT);
				for(String tag : tags)
				{
					if(tag == null || tag.length() <= 0)
					{
						continue;
					}
					
					int notifTag = 0;
					try
					{
						// A tag that is not an integer is skipped, leaving its keys in place.
						notifTag = Integer.parseInt(tag);
					}
					catch(NumberFormatException e)
					{
						Log.d(TAG, "notifTag:"+tag+"parseInt error");
						continue;
					}
					
					String notifTitle = getStringForKey(NOTIF_KEY_TITLE + tag, "");
					
					String strNotifMessage = getStringForKey(NOTIF_KEY_MSG + tag, "");
					// Message text and time are required, while the title may be empty.
					if(strNotifMessage == null || strNotifMessage.length() <= 0)
					{
						continue;
					}
					
					String strNotifTime = getStringForKey(NOTIF_KEY_TIME + tag, "");
					if(strNotifTime == null || strNotifTime.length() <= 0)
					{
						continue;
					}
					long ntTime = 0;
					try
					{
						ntTime = Long.parseLong(strNotifTime);
					}
					catch(NumberFormatException e)
					{
						// An unparsable time becomes now, so the next check shows the message.
						ntTime = System.currentTimeMillis() / 1000;
					}
					
					int repeatType = 0;
					String strRepeat = getStringForKey(NOTIF_KEY_REPEAT + tag, "");
					if(strRepeat == null || strRepeat.length() <= 0)
					{
						repeatType = 0;
					}
					else
					{
						try
						{
							repeatType = Integer.parseInt(strRepeat);
						}
						catch(NumberFormatException e)
						{
							repeatType = 0;
						}
					}
					
					// Sound settings are not saved, so reloaded messages always use the default
					// sound.
					MyNotificationMessage message = new MyNotificationMessage(notifTitle, strNotifMessage, ntTime, repeatType, true/*useSound*/, ""/*soundPath*/, notifTag);
					addOrUpdateMessageInList(message);
				}
			}
		}
    }
    
    private void removeSaveNotification(String notifTag)
    {
    	//移除本地
    	removeStringForKey(NOTIF_KEY_TITLE + notifTag);
    	removeStringForKey(NOTIF_KEY_MSG + notifTag);
    	removeStringForKey(NOTIF_KEY_TIME + notifTag);
    	removeStringForKey(NOTIF_KEY_REPEAT + notifTag);
    }
    
    /**
     * Removes at most the first entry with this tag; the break stops the loop before the shifted
     * indices and stale count matter.
     */
    private void removeNotifMsgFromList(int tag)
    {
    	if(mMessageList.size() > 0 )
    	{
    		int count = mMessageList.size();
        	for(int i = 0; i < count; ++i)
        	{
        		MyNotificationMessage msg = mMessageList.get(i);
    			if(msg != null && tag == msg._tag)//移除已存在的同名消息
    			{
    				mMessageList.remove(i);
    				break;
    			}
        	}
    	}
    }
    
    private void updateAllTags()
    {
    	// Rebuilds the index from list order, e.g. tags 3 and 7 give "3_7"; an empty list stores
    	// an empty string.
    	int nCount = mMessageList.size();
    	if(nCount == 0)
    	{
    		setStringForKey(NOTIF_KEY_ALL_TAGS, "");
    	}
    	else
    	{
    		String allTags = "";
    		for(int i = 0; i < nCount; ++i)
    		{
    			MyNotificationMessage  msg = mMessageList.get(i);
    			if(msg != null)
    			{
    				String notifTag = "";
    				try
        			{
    					notifTag = String.valueOf(msg._tag);
        			}
        			catch(Exception e)
        			{
        				continue;
        			}
    				
    				if(!allTags.isEmpty())
    				{
    					allTags += NOTIF_SPLIT;
    				}
    				allTags += notifTag;
    			}
    		}
    		setStringForKey(NOTIF_KEY_ALL_TAGS, allTags);
    	}
    }
    
    private void addOrUpdateMessageInList(MyNotificationMessage  message)
    {
    	// Removing before adding keeps at most one entry per tag; the new message goes to the end
    	// of the list.
    	removeNotifMsgFromList(message._tag);
		mMessageList.add(message);
    }
    //-----消息存储逻辑-----------------------//
    
    //----消息检测并触发通知-----------------------//
    private void checkLocalPushStatue(long curr)//注意，此函数可能不是在程序主线程内调用的
    {
    	synchronized (mMessageList) //加锁，定时器线程也会访问列表
		{
			// Runs on the timer thread and holds the list lock while it shows, reschedules and
			// collects messages for removal.
			int count = mMessageList.size();
	    	if(count > 0)
	    	{
	    		List<MyNotificationMessage> outDateList = new ArrayList<MyNotificationMessage>();
	    		for(int i = 0; i < count; ++i)
	    		{
	    			MyNotificationMessage  message = mMessageList.get(i);
	    			if(message != null)
	    			{
		    			// Example: notifTime 1000 and curr 1500 give gap 500, so the message is
		    			// shown; curr 5000 gives 4000, so it is dropped unshown; curr 900 gives
		    			// -100, so it waits.
		    			long gap = curr - message._notifTime;
		    			if(curr - message._notifTime >= 60 * 60)//超过1小时的消息，直接剔除
		    			{
		    				outDateList.add(message);
		    			}
		    			else if(gap >= 0 && gap < 60 * 60)
		    			{
		    				{
		    					showNotification(message);
		    					Log.d(TAG,"showNotification");
			                    switch(message._repeatType) 
			                    {
			                        default://一次性消息，直接移除
			                            {
			                            	// One-shot messages lose their saved keys when their
			                            	// tag text occurs in the index, and are then queued
			                            	// for removal from the list.
			                            	String allTags = getStringForKey(NOTIF_KEY_ALL_TAGS, "");
			                            	if(!allTags.isEmpty())
			                            	{
			                            		String notifTag = "";
			                            		try
			                            		{
			                            			notifTag = String.valueOf(message._tag);
			                            		}
			                            		catch(Exception e)
			                            		{
			                            			
			                            		}
			                            		if(!notifTag.isEmpty())
			                            		{
				                            		if(allTags.contains(notifTag))
				                            		{
				                            			removeSaveNotification(notifTag);
				                            		}
			                            		}
			                            		
			                            	}
			                            	outDateList.add(message);//不能在loop中remove，否则出bug
			                            }
			                            break;
			                        case 1://每年重复，从当前时间后延一年
			                            // Repeats are rescheduled from the current time rather
			                            // than the previous due time, and the new time is saved at
			                            // once. Example: a daily message shown at 1500 is next due
			                            // at 87900.
			                            message._notifTime = curr + 60 * 60 * 24*365;
			                            saveNotifMsg(message);
			                            break;
			                        case 2://每月重复
			                            message._notifTime = curr + 60 * 60 * 24*30;
			                            saveNotifMsg(message);
			                            break;
			                        case 3://每天重复
			                            message._notifTime = curr + 60 * 60 * 24;
			                            saveNotifMsg(message);
			                            break;
			                        case 4://每小时
			                            message._notifTime = curr + 60 * 60;
			                            saveNotifMsg(message);
			                            break;
			                        case 5://每分钟
			                            message._notifTime = curr + 60;
			                            saveNotifMsg(message);
			                            break;
			                        case 6: //test repeat every seconds
			                            message._notifTime = curr + 1;
			                            saveNotifMsg(message);
			                            break;
			                        case 7://每周
			                            message._notifTime = curr + 60 * 60 * 24 * 7;
			                            saveNotifMsg(message);
			                            break;
			                        case 8:	//每三月
			                        	message._notifTime = curr + 60 * 60 * 24 * 90;
			                            saveNotifMsg(message);
			                            break;
			                    }
		    				}
		    				
		    			}
	    			}
	    		}
	    		
        		// Removal happens after the loop; the index is rewritten only when something was
        		// dropped, since rescheduled messages keep their tags.
        		int nOutDateCount = outDateList.size();
        		for(int i = 0; i < nOutDateCount; ++i)
        		{
        			MyNotificationMessage  message = outDateList.get(i);
        			mMessageList.remove(message);
        		}
        		
        		if(nOutDateCount > 0)
        		{
        			updateAllTags();//列表有变动，更新保存的tag列表
        		}
	    	}
	    	else
	    	{
	    		Log.d(TAG,"no push message");
	    	}
		}
    	

    }
    //----消息检测并触发通知-----------------------//
   
    //----通知消息逻辑-----------------------//
    public void showNotification(MyNotificationMessage  message) 
    { 
	    	//通用pendingintent
	    Intent intent = new Intent(MyNotificationService.this,GameActivity.class);    
	    // The launcher category and these flags bring the existing game task forward instead of
	    // stacking a new activity on top.
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);    
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK                     
	            | Intent.FLAG_ACTIVITY_SINGLE_TOP
	            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);    
	    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
	    // PendingIntent, which each call refreshes.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);   
	    
		// Looks up a drawable named "icon" by name; getIdentifier returns 0 when none exists. The
		// service's own resources serve, since the game may be closed when a message is due.
		int iconid = getResources().getIdentifier("icon", "drawable", getPackageName());

		
        Notification notification = null;
        // Below API 16 Builder.build() does not exist, so content is set through reflection. If
        // that call fails, the stack trace is printed and the notification is still posted with
        // its icon and ticker.
        if(Build.VERSION.SDK_INT < 16)
        {
        	notification = new Notification();
        	Class<?> cls = notification.getClass();
        	try 
        	{
				cls.getDeclaredMethod("setLatestEventInfo", Context.class,CharSequence.class,CharSequence.class,PendingIntent.class)
				.invoke(notification, this,message._title,message._message,pendingIntent);
			}
        	catch (Exception e) 
			{
				e.printStackTrace();
			}
        	notification.icon = iconid;
        	notification.flags |= Notification.FLAG_AUTO_CANCEL; //点击后自动取消通知
        	notification.tickerText = message._message;
        }
        else
        {
        	Notification.Builder	builder = new Notification.Builder(this).setAutoCancel(true) 
        			.setContentTitle(message._title) 
        			.setContentText(message._message) 
        			.setContentIntent(pendingIntent) 
        			.setSmallIcon(iconid) 
        			.setTicker(message._message);
        	notification = builder.build();
        }
			
		// The shown timestamp is the posting time, not the message's scheduled time.
		notification.when = System.currentTimeMillis();
		
		// A sound path in the message takes priority; otherwise the system default sound is used.
		if (message._bUseSound) 
		{ 
	        if (!TextUtils.isEmpty(message._soundPath)) { 
	           notification.sound = Uri.parse(message._soundPath);
	        } else { 
	           notification.defaults = Notification.DEFAULT_SOUND; 
	        } 
	    } 
		else //不使用声音时也按默认声音处理
		{
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		
		NotificationManager manager = (NotificationManager) this.getSystemService(GameActivity.NOTIFICATION_SERVICE); 
		// The tag is the notification id, so a later message with the same tag replaces the one
		// shown, and SERVICE_REMOVE_NOTIF_MSG can cancel it by tag.
		manager.notify(message._tag, notification);
    }
    //----通知消息逻辑end-----------------------//
}
