/*
 * Plain serializable holder of one pushed location: coordinates, timestamp, address and battery,
 * kept in public fields with no logic.
 */
package com.example.push;

import java.io.Serializable;

/** One pushed location of a watch. */
public class LocBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String deviceid;
	public double latitude;
	public double longitude;
	public long timestamp;
	public int from;
	public int range;
	public String address;
	public String battery;
}
