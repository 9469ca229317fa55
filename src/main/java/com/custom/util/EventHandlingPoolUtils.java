package com.custom.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.push.DemoApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread pool the app runs its background work on, and the head images' encoding and
 * cache (one file per device under ConstantParams.imagePath).
 */
public class EventHandlingPoolUtils {
	private static final EventHandlingPoolUtils instance = new EventHandlingPoolUtils();
	private final ExecutorService pool = Executors.newFixedThreadPool(4);

	public static EventHandlingPoolUtils newInstance() {
		return instance;
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}

	/** The bitmap as JPEG bytes of the given quality. */
	public byte[] encodeImage(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/** Keeps the bytes as the device's head image. */
	public void cacheImage(String pid, byte[] data) {
		File file = new File(ConstantParams.imagePath + pid);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Keeps the bitmap as the current device's head image. */
	public void saveBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			cacheImage(DemoApplication.deviceId, encodeImage(bitmap, 100));
	}

	/** The current device's cached head image, null when there is none. */
	public Bitmap loadCachedBitmap() {
		File file = new File(ConstantParams.imagePath + DemoApplication.deviceId);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
