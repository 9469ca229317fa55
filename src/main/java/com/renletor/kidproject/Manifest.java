/*
 * Declares the app's custom push-message permission name as a constant string.
 */
package com.renletor.kidproject;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.renletor.kidproject.permission.JPUSH_MESSAGE";
	}
}
