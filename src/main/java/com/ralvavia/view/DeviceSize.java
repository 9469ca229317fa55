/*
 * Fetches the context's display metrics once, when constructed, and reports the screen's width and
 * height in pixels from them.
 */
package com.ralvavia.view;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen's size in pixels. */
public class DeviceSize {
	private DisplayMetrics dm;

	public DeviceSize(Context context) {
		dm = context.getResources().getDisplayMetrics();
	}

	public int getDeviceWidth() {
		return dm.widthPixels;
	}

	public int getDeviceHeight() {
		return dm.heightPixels;
	}
}
