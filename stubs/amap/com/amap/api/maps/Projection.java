// Stand-in for the AMap SDK class Projection: a linear projection around the camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
	private final CameraPosition camera;
	private final int width, height;
	private final double scale; // pixels per degree

	Projection(View view, CameraPosition camera) {
		this.camera = camera;
		int w = view.getWidth(), h = view.getHeight();
		if (w == 0 || h == 0) {
			w = view.getResources().getDisplayMetrics().widthPixels;
			h = view.getResources().getDisplayMetrics().heightPixels;
		}
		width = w;
		height = h;
		// The same scale is used for both axes, so latitude is not stretched toward the poles as
		// it is in the SDK's Mercator projection.
		scale = 256 * Math.pow(2, camera.zoom) / 360;
	}

	public Point toScreenLocation(LatLng latLng) {
		return new Point(
				(int) Math.round(width / 2.0 + (latLng.longitude - camera.target.longitude) * scale),
				(int) Math.round(height / 2.0 - (latLng.latitude - camera.target.latitude) * scale));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(camera.target.latitude - (point.y - height / 2.0) / scale,
				camera.target.longitude + (point.x - width / 2.0) / scale);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
