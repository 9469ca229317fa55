package com.custom.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/** Plays a sound file; the player of the last play is kept for callers to watch or stop. */
public class AudioUtils {
	private static AudioUtils instance;
	private static MediaPlayer mediaPlayer;

	public static synchronized AudioUtils newIntance() {
		if (instance == null)
			instance = new AudioUtils();
		return instance;
	}

	/** Plays the file with a new player; a file that cannot be played is only logged. */
	public void playAudio(Context context, String path) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.w("AudioUtils", "can not play " + path, e);
		}
	}

	/** The current player; a new idle one when nothing was played yet. */
	public static MediaPlayer mediaplayer() {
		if (mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		return mediaPlayer;
	}
}
