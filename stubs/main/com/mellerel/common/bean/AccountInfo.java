/*
 * Stand-in for the channel SDK (sign-in and billing service, not rebuilt here): a plain bean with
 * the setters that SDKMgr calls and the getters that the SDK stand-in reads.
 */
package com.mellerel.common.bean;

public class AccountInfo {
	private String user_name;

	public AccountInfo(String user_name) { this.user_name = user_name; }

	public String getUser_name() { return user_name; }
}
