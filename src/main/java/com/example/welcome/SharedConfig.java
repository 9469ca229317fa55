package com.example.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings file; "UserI" holds the signed-in account. */
public class SharedConfig {
	private final Context context;

	public SharedConfig(Context context) {
		this.context = context;
	}

	public SharedPreferences GetConfig() {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
}
