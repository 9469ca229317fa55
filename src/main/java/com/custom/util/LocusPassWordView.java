/*
 * Draws a square 3x3 grid of circles and records the order in which the finger enters them. When
 * the finger lifts, the collected indexes go to the listener as a digit string. The listener can
 * then call markError and clearPassword, which shows the drawing in red and clears it after a
 * delay. resetPassWord and verifyPassword store and compare SHA-256 hex digests in one private
 * preferences file, keyed by user name.
 */
package com.custom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.welcome.SharedConfig;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * A 3x3 gesture-pattern pad. The pattern is the sequence of touched point indexes (0 to 8, row
 * by row), e.g. "0124", reported to the OnCompleteListener when the finger lifts. A pattern is
 * kept per user as a SHA-256 hash.
 */
public class LocusPassWordView extends View {
	private static final String PREFS = "locus_password";
	private static final int COLOR_IDLE = 0xffb0b0b0;
	private static final int COLOR_ON = 0xff3a9ad9;
	private static final int COLOR_ERROR = 0xffe53935;

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	private final float[] px = new float[9];
	private final float[] py = new float[9];
	private float radius;
	private final ArrayList<Integer> points = new ArrayList<Integer>();
	private float touchX, touchY;
	private boolean drawing, error;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnCompleteListener listener;
	/**
	 * The same Runnable serves as the delayed clear, so removeCallbacks can cancel it when a new
	 * touch starts.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			points.clear();
			error = false;
			invalidate();
		}
	};

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cells use a third of the shorter side, and the grid is centred. For example, a 900x1200
		// view gives a cell of 300, a left of 0 and a top of 150, so point 4 sits at (450, 600)
		// with a radius of 75.
		float cell = Math.min(w, h) / 3f;
		float left = (w - cell * 3) / 2, top = (h - cell * 3) / 2;
		for (int i = 0; i < 9; i++) {
			px[i] = left + cell * (i % 3) + cell / 2;
			py[i] = top + cell * (i / 3) + cell / 2;
		}
		radius = cell / 4;
		paint.setStrokeWidth(cell / 30);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// setClickable(false) stops the input.
		if (!isClickable())
			return false;
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// This cancels a pending error clear, which would otherwise wipe the new drawing
			// partway through.
			removeCallbacks(clearRunnable);
			points.clear();
			error = false;
			drawing = true;
			// fall through: the first point may be under the finger
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				float dx = touchX - px[i], dy = touchY - py[i];
				// Only circles the finger actually enters are added, and each index appears at
				// most once, so going back over a circle never repeats it.
				if (dx * dx + dy * dy <= radius * radius && !points.contains(i))
					points.add(i);
			}
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// A lift that touched no circle reports nothing. The drawing stays on screen until
			// clearPassword is called.
			if (listener != null && !points.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (int i : points)
					sb.append(i);
				listener.onComplete(sb.toString());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			points.clear();
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color = error ? COLOR_ERROR : COLOR_ON;
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < 9; i++) {
			paint.setColor(points.contains(i) ? color : COLOR_IDLE);
			canvas.drawCircle(px[i], py[i], radius, paint);
		}
		paint.setColor(color);
		for (int i = 0; i < points.size(); i++) {
			int p = points.get(i);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(px[p], py[p], radius / 3, paint);
			if (i > 0) {
				int q = points.get(i - 1);
				canvas.drawLine(px[q], py[q], px[p], py[p], paint);
			}
		}
		// The trailing line to the finger is drawn only while the finger is down.
		if (drawing && !points.isEmpty()) {
			int last = points.get(points.size() - 1);
			canvas.drawLine(px[last], py[last], touchX, touchY, paint);
		}
	}

	/** Clears the drawing; one marked as an error stays shown for a moment first. */
	public void clearPassword() {
		removeCallbacks(clearRunnable);
		// An error drawing stays visible for 600 ms before it is cleared.
		if (error)
			postDelayed(clearRunnable, 600);
		else
			clearRunnable.run();
	}

	/** Shows the current drawing in the error colour. */
	public void markError() {
		error = true;
		invalidate();
	}

	/** Stores the pattern as the given user's. */
	public void resetPassWord(String password, String username) {
		// String.valueOf turns a null name into the key "null", and verifyPassword does the same,
		// so both sides reach the same entry.
		getPrefs().edit().putString(String.valueOf(username), hash(password)).commit();
	}

	/** Checks a pattern against the signed-in user's stored one. */
	public boolean verifyPassword(String password) {
		// The user is read from the "UserI" config entry, which must hold the same name that was
		// passed to resetPassWord.
		String username = new SharedConfig(getContext()).GetConfig().getString("UserI", null);
		String stored = getPrefs().getString(String.valueOf(username), null);
		return stored != null && stored.equals(hash(password));
	}

	private SharedPreferences getPrefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving a 64-character string.
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
