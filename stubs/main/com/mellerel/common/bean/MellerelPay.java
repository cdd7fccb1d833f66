/*
 * Stand-in for the channel SDK (sign-in and billing service, not rebuilt here): a plain bean with
 * the setters that SDKMgr calls and the getters that the SDK stand-in reads.
 */
package com.mellerel.common.bean;

public class MellerelPay {
	private int count, money;
	private String game_order_sn, good_id, good_name, pay_time, remark, role_id, role_name,
			role_level, service_id, service_name;

	public void setCount(int v) { count = v; }
	public void setMoney(int v) { money = v; }
	public void setGame_order_sn(String v) { game_order_sn = v; }
	public void setGood_id(String v) { good_id = v; }
	public void setGood_name(String v) { good_name = v; }
	public void setPay_time(String v) { pay_time = v; }
	public void setRemark(String v) { remark = v; }
	public void setRole_id(String v) { role_id = v; }
	public void setRole_name(String v) { role_name = v; }
	public void setRole_level(String v) { role_level = v; }
	public void setService_id(String v) { service_id = v; }
	public void setService_name(String v) { service_name = v; }
}
