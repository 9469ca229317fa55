package com.ralvavia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Flakes that fall from the top of the view to its bottom, drawn on the canvas. Each
 * addFlakes adds a few; a flake that has left the bottom is dropped, and the drawing stops when
 * none is left.
 */
public class FlakeView extends View {
	private static final int[] COLORS = { 0xffff5555, 0xffff99aa, 0xffffcc44 };
	private final ArrayList<Flake> flakes = new ArrayList<Flake>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Random random = new Random();
	private final float density;

	public FlakeView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void addFlakes(int n) {
		for (int i = 0; i < n; i++) {
			Flake f = new Flake();
			f.x = random.nextFloat();
			f.size = (6 + random.nextInt(8)) * density;
			f.y = -f.size - random.nextInt(60) * density;
			f.speed = (3 + random.nextInt(4)) * density;
			f.sway = random.nextFloat() * 6.28f;
			f.color = COLORS[random.nextInt(COLORS.length)];
			flakes.add(f);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		for (int i = flakes.size() - 1; i >= 0; i--) {
			Flake f = flakes.get(i);
			f.y += f.speed;
			if (f.y - f.size > h) {
				flakes.remove(i);
				continue;
			}
			float x = f.x * w + (float) Math.sin(f.y / (40 * density) + f.sway) * 10 * density;
			paint.setColor(f.color);
			canvas.drawCircle(x, f.y, f.size, paint);
		}
		if (!flakes.isEmpty())
			postInvalidateDelayed(16);
	}

	private static class Flake {
		float x, y, size, speed, sway;
		int color;
	}
}
