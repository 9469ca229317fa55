package com.custom.util;

/** Checks on what the user types. */
public class RuleUtil {

	/** An 11-digit mobile number. */
	public static boolean isphone(String number) {
		return number != null && number.matches("1[3-9]\\d{9}");
	}
}
