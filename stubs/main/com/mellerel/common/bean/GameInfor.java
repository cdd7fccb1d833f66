/*
 * Stand-in for the channel SDK (sign-in and billing service, not rebuilt here): a plain bean with
 * the setters that SDKMgr calls and the getters that the SDK stand-in reads.
 */
package com.mellerel.common.bean;

public class GameInfor {
	private String role_type, service_name, service_id, role_id, role_name, role_level, describe,
			money, power_value, experience, vip, partyName, role_time;

	public String getService_id() { return service_id; }
	public String getRole_id() { return role_id; }

	public void setRole_type(String v) { role_type = v; }
	public void setService_name(String v) { service_name = v; }
	public void setService_id(String v) { service_id = v; }
	public void setRole_id(String v) { role_id = v; }
	public void setRole_name(String v) { role_name = v; }
	public void setRole_level(String v) { role_level = v; }
	public void setDescribe(String v) { describe = v; }
	public void setMoney(String v) { money = v; }
	public void setPower_value(String v) { power_value = v; }
	public void setExperience(String v) { experience = v; }
	public void setVip(String v) { vip = v; }
	public void setPartyName(String v) { partyName = v; }
	public void setRole_time(String v) { role_time = v; }
}
