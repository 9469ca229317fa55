/*
 * Shifts a latitude/longitude pair into GCJ-02. transform passes a point outside a fixed
 * latitude/longitude rectangle through unchanged. For any other point it gets two raw offsets from
 * polynomial-and-sine series of the point's distance from 35N 105E. It then turns those offsets
 * into degrees with ellipsoid curvature terms taken at the point's latitude.
 */
package com.custom.util;

/**
 * Turns a WGS-84 point (what a watch's GPS reports) into GCJ-02, the datum the map of China
 * uses. The standard public formula; points outside China stay as they are.
 */
public class GpsCorrect {
	private static final double pi = 3.14159265358979324;
	private static final double a = 6378245.0;
	private static final double ee = 0.00669342162296594323;

	/** Returns {latitude, longitude} in GCJ-02. */
	public double[] transform(double wgLat, double wgLon) {
		// The test is a plain rectangle, so 30N 140E comes back unchanged because 140 exceeds
		// 137.8347.
		if (outOfChina(wgLat, wgLon)) {
			return new double[] { wgLat, wgLon };
		}
		// Both series take x as longitude minus 105 and y as latitude minus 35, so 40N 116E gives
		// x = 11 and y = 5.
		double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
		double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
		double radLat = wgLat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Dividing by the meridian curvature term, a(1-ee)/magic^1.5 times pi/180, converts the
		// latitude offset to degrees; the longitude line uses a/sqrt(magic)·cos(lat), so its
		// degrees shrink toward the poles.
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		return new double[] { wgLat + dLat, wgLon + dLon };
	}

	private static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
				+ 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}
}
