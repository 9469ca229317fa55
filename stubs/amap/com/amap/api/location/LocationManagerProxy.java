// Stand-in for the AMap SDK class LocationManagerProxy: no device here, so it delivers only a fix a test hands it.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;
	private AMapLocationListener listener;
	private AMapLocation fix;

	/** One proxy for the whole process, so a test reaches the one the app uses. */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy();
		}
		return instance;
	}

	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, AMapLocationListener listener) {
		this.listener = listener;
		deliver();
	}

	public void removeUpdates(AMapLocationListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void destory() {
		listener = null;
	}

	/** Test hook: the phone's current fix (null = none). It reaches the registered listener on the main looper. */
	public void setFix(AMapLocation fix) {
		this.fix = fix;
		deliver();
	}

	private void deliver() {
		if (listener == null || fix == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && fix != null) {
					listener.onLocationChanged(fix);
				}
			}
		});
	}
}
