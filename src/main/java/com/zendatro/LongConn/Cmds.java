package com.zendatro.LongConn;

/**
 * Bodies of the command packets: authorize (the token), probe (reduceCount), heartbeat.
 */
public class Cmds {

	public static String buildAuthorizeCmd(String token,int seqNo,ParsePackKits kits){
		return kits.body(CmdsConstant.CMDSTR.auth,seqNo,kits.encode(token));
	}

	public static String buildProbeMssCmd(int seqNo,int reduceCount,ParsePackKits kits){
		return kits.body(CmdsConstant.CMDSTR.mss,seqNo,reduceCount);
	}

	public static String buildHeartRateCmd(int seqNo,ParsePackKits kits){
		return kits.body(CmdsConstant.CMDSTR.hb,seqNo);
	}
}
