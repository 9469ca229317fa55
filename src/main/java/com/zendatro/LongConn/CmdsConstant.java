package com.zendatro.LongConn;

/**
 * Names of the long connection's packets.
 */
public class CmdsConstant {

	/**
	 * Packet types (the first word of a frame, see ParsePackKits); idle is the writer's state
	 * with nothing to send.
	 */
	public enum CMDSTR {
		auth, mss, hb, idle, file_ul_begin, file_ul, file_ul_end
	}
}
