package com.zendatro.LongConn;

/**
 * The kind of long connection a SocketWrite serves: commands or file uploads.
 */
public enum ReqType {
	cmd, file
}
