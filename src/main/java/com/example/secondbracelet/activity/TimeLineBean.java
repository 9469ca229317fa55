package com.example.secondbracelet.activity;

/**
 * One entry of the chat with a watch: a text sent to it (cmd "text") or a remote-listening
 * recording (cmd "record", fn the file, ref its receipt). id is its timeline_table row.
 */
public class TimeLineBean {
	private long id;
	private String by, cmd, text, fn, token, len, ref;
	private long ts;
	private boolean sendFailer, needProgress, read;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getBy() { return by; }
	public void setBy(String by) { this.by = by; }
	public String getCmd() { return cmd; }
	public void setCmd(String cmd) { this.cmd = cmd; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getFn() { return fn; }
	public void setFn(String fn) { this.fn = fn; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getLen() { return len; }
	public void setLen(String len) { this.len = len; }
	public String getRef() { return ref; }
	public void setRef(String ref) { this.ref = ref; }
	public long getTs() { return ts; }
	public void setTs(long ts) { this.ts = ts; }
	public boolean isSendFailer() { return sendFailer; }
	public void setSendFailer(boolean sendFailer) { this.sendFailer = sendFailer; }
	public boolean isNeedProgress() { return needProgress; }
	public void setNeedProgress(boolean needProgress) { this.needProgress = needProgress; }
	public boolean isRead() { return read; }
	public void setRead(boolean read) { this.read = read; }
}
