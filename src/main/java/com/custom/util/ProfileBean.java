package com.custom.util;

/**
 * A watch's service profile: cmd 0 means commands go to the watch by SMS; tel and tid are its
 * SIM number and SIM id.
 */
public class ProfileBean {
	private String pid;
	private int vip;
	private int iot;
	private int cmd;
	private String tel;
	private String tid;

	public String getPid() { return pid; }
	public void setPid(String pid) { this.pid = pid; }
	public int getVip() { return vip; }
	public void setVip(int vip) { this.vip = vip; }
	public int getIot() { return iot; }
	public void setIot(int iot) { this.iot = iot; }
	public int getCmd() { return cmd; }
	public void setCmd(int cmd) { this.cmd = cmd; }
	public String getTel() { return tel; }
	public void setTel(String tel) { this.tel = tel; }
	public String getTid() { return tid; }
	public void setTid(String tid) { this.tid = tid; }

	@Override
	public String toString() {
		return "ProfileBean [pid=" + pid + ", vip=" + vip + ", iot=" + iot + ", cmd=" + cmd
				+ ", tel=" + tel + ", tid=" + tid + "]";
	}
}
