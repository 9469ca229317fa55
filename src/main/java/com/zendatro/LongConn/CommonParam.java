package com.zendatro.LongConn;

/**
 * The lock a connection's writer and reader share. seqNo is the sequence number of the last
 * packet written; writers sharing one CommonParam draw from one sequence.
 */
public class CommonParam {
	public int seqNo;
}
