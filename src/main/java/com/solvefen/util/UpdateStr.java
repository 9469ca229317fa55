package com.solvefen.util;

import com.custom.util.ConstantParams;

/** Where the upgrade check asks for the newest version. */
public class UpdateStr {
	public String uri = ConstantParams.SERVER_URL + "upgrade";

	public static UpdateStr start() {
		return new UpdateStr();
	}
}
