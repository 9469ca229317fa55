package com.zendatro.oauth;

import com.fenleto.STR;

public class MiscUtil {

	/**
	 * The phone number inside an account name: "zbx_13800000000" gives "13800000000". A name
	 * without the prefix is already a number and comes back as it is; null gives "".
	 */
	public static String getNumber(String account) {
		if (account == null)
			return "";
		return account.startsWith(STR.ACC_PREFIX) ? account.substring(STR.ACC_PREFIX.length()) : account;
	}
}
