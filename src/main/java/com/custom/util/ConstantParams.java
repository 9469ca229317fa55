package com.custom.util;

import android.os.Environment;

/**
 * Paths and addresses the app uses. The API's base URL is a setting: the system property
 * "kidproject.api" points the app at another server (the stand-in in stubs/server, say).
 */
public class ConstantParams {
	public static final String SERVER_URL = System.getProperty("kidproject.api",
			"https://server.example:8102/");

	private static final String ROOT = Environment.getExternalStorageDirectory() + "/kidproject/";
	/** Head images, one file per device id. */
	public static final String imagePath = ROOT + "image/";
	/** Downloaded remote-listening recordings. */
	public static final String recordPath = ROOT + "record/";
	public static final String WORDS_IMAGE_PATH = ROOT + "words/image/";
	public static final String WORDS_SOUND_PATH = ROOT + "words/sound/";
	/** Uploaded head images are named imagePrefix + device id. */
	public static final String imagePrefix = "head_";
	public static final String APP_MARKET_URI = "market://details?id=";
}
