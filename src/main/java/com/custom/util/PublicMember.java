package com.custom.util;

/** Flags shared between the map screen and the push side. */
public class PublicMember {
	/** An emergency location is awaited; the next location reply cancels its polls. */
	public static boolean isEmergency;
	/** The recording belongs to an SOS: the info window shows the SOS label. */
	public static boolean issos;
}
