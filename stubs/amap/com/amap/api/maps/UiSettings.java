// Stand-in for the AMap SDK class UiSettings: keeps the switches it is given.
package com.amap.api.maps;

public class UiSettings {
	private boolean zoomControls = true;
	private boolean compass;
	private boolean myLocationButton;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
