/*
 * Shows one message given by intent extras: its title, its time converted by ConvertUtil and its
 * text. On an AMap map it places a marker at the message's point, with a circle of its radius. The
 * map view is created with the activity's saved state and receives its resume, pause and destroy
 * calls from the matching activity callbacks.
 */
package com.renletor.kidproject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.custom.util.ConvertUtil;

/**
 * One pushed message opened from the message window: its title, time and text, and its point
 * with the circle of its radius on the map.
 */
public class Activity_MessageCenterDetail extends Activity {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center_detail);
		TextView tvTitleBar = (TextView) findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) findViewById(R.id.titlebar_back);
		tvTitleBar.setText(R.string.message_detail);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		// Absent extras default to 0. A message without coordinates therefore puts the marker at
		// latitude 0, longitude 0, with a zero-radius circle.
		double latitude = intent.getDoubleExtra("latitude", 0);
		double longitude = intent.getDoubleExtra("longitude", 0);
		int radius = intent.getIntExtra("radius", 0);
		long time = intent.getLongExtra("time", 0);
		((TextView) findViewById(R.id.detail_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.detail_time)).setText(ConvertUtil.convertToT(time));
		((TextView) findViewById(R.id.detail_message)).setText(intent.getStringExtra("message"));

		mapView = (MapView) findViewById(R.id.detail_map);
		// MapView needs onCreate before getMap is used, and it needs the lifecycle calls forwarded
		// below.
		mapView.onCreate(savedInstanceState);
		AMap aMap = mapView.getMap();
		LatLng point = new LatLng(latitude, longitude);
		aMap.addMarker(new MarkerOptions().position(point)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.info3)));
		aMap.addCircle(new CircleOptions().center(point).radius(radius)
				.strokeColor(0xffd3ecd4).fillColor(0x3366aaee).strokeWidth(1));
		// Centres on the point at zoom level 16; animateCamera moves there with an animation
		// instead of jumping.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
