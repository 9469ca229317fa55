package com.example.secondbracelet.activity;

/** The timeline's words for what was done with the watch. */
public class TimeLineServerTask {

	/** The text a timeline entry shows for a command: "record" is a remote-listening recording. */
	public static String getTextMsg(String cmd) {
		return "record".equals(cmd) ? "远程监听录音" : "";
	}
}
