// Stand-in for the AMap SDK class GeocodeSearch: no map server, so the address is the point in words.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Answers on the main looper with rCode 0. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(query,
							new RegeocodeAddress(inWords(query.getPoint()))), 0);
				}
			}
		});
	}

	/** For example "北纬39.90403度东经116.40753度". */
	private static String inWords(LatLonPoint p) {
		return String.format(Locale.US, "%s%.5f度%s%.5f度",
				p.getLatitude() < 0 ? "南纬" : "北纬", Math.abs(p.getLatitude()),
				p.getLongitude() < 0 ? "西经" : "东经", Math.abs(p.getLongitude()));
	}
}
