/*
 * Holds a notification's title, message, time, repeat type, tag and sound settings in public
 * fields set by the full constructor; the no-argument constructor leaves them at defaults.
 */
package com.miratra;

import java.io.Serializable;

public class MyNotificationMessage implements Serializable{
	/**
	 * A fixed ID keeps earlier serialized instances readable after recompiling, while fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 2016010710248965535L;
	public String _message;
	public String _title;
	public long _notifTime;
	public int _repeatType;
	public int _tag;
	public boolean _bUseSound;
	public String _soundPath;

	public MyNotificationMessage(String title, String msg, long time, int repeatType, boolean bUseSound, String soundPath, int tag) {
		_message = msg;
		_title = title;
		_notifTime = time;
		_repeatType = repeatType;
		_tag = tag;
		_bUseSound = bUseSound;
		_soundPath = soundPath;
	}
	
	public MyNotificationMessage() {
	}
	
	
}
