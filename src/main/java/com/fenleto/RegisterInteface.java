package com.fenleto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The bodies APP2SVSrgister posts to the account service, form-encoded: the app's key and
 * secret, the phone number, and the password and SMS code where the step needs them.
 */
public class RegisterInteface {

	private static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** Asks whether the number has an account (and sends it a code when it has none). */
	public static String checkRegister(String appKey, String appSecret, String user, String tel, String psw) {
		return form("ak", appKey, "as", appSecret, "u", user, "tel", tel, "p", psw);
	}

	/** Creates the number's account with the password, given the SMS code. */
	public static String register(String appKey, String appSecret, String user, String psw, String code) {
		return form("ak", appKey, "as", appSecret, "u", user, "p", psw, "code", code);
	}

	/** Asks for a code to reset the number's password. */
	public static String requestNewPsw(String appKey, String appSecret, String user) {
		return form("ak", appKey, "as", appSecret, "u", user);
	}

	/** Sets the number's new password, given the code. */
	public static String setNewPsw(String appKey, String appSecret, String user, String psw, String code) {
		return form("ak", appKey, "as", appSecret, "u", user, "p", psw, "code", code);
	}

	public static byte[] charToByteArray(char[] chars) {
		return new String(chars).getBytes(StandardCharsets.UTF_8);
	}
}
