package com.ralvavia.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A one-line TextView that shrinks its text size until the text fits its width. */
public class AutofitTextView extends TextView {
	private float maxTextSize;
	private float minTextSize;
	private Paint testPaint;

	public AutofitTextView(Context context) {
		this(context, null);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		maxTextSize = getTextSize();
		minTextSize = 8 * getResources().getDisplayMetrics().scaledDensity;
		testPaint = new Paint(getPaint());
	}

	private void refit(String text, int width) {
		int avail = width - getPaddingLeft() - getPaddingRight();
		// Nothing to fit before the view has a width (also while the TextView is being built).
		if (avail <= 0 || testPaint == null)
			return;
		float size = maxTextSize;
		testPaint.setTextSize(size);
		while (size > minTextSize && testPaint.measureText(text) > avail) {
			size -= 1;
			testPaint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refit(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			refit(getText().toString(), w);
	}
}
