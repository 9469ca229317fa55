package com.custom.util;

/**
 * One entry of a watch's member map. flag: 0 this account, 2 this account as admin, 1 the admin,
 * 4 another guardian (canEdit false) or a whitelist contact (canEdit true), 3 a pending
 * invitation. action marks a queued whitelist change: 1 delete, 2 insert.
 */
public class MemberBean {
	private String relation;
	private String account;
	private int flag;
	private boolean canEdit;
	private int action;

	public String getRelation() { return relation; }
	public void setRelation(String relation) { this.relation = relation; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public int getFlag() { return flag; }
	public void setFlag(int flag) { this.flag = flag; }
	public boolean isCanEdit() { return canEdit; }
	public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }
	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }

	@Override
	public String toString() {
		return "MemberBean [relation=" + relation + ", account=" + account + ", flag=" + flag
				+ ", canEdit=" + canEdit + ", action=" + action + "]";
	}
}
