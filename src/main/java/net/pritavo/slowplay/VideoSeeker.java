/*
 * A SeekBar variant that shows two draggable marker bitmaps bounding a range, with a white line
 * between them. Marker pixel positions come from value over max_ across the width minus the marker
 * width. So the markers are built only once the width (from layout), max_ (from setup(int, int,
 * int)) and the bitmap are all known; whichever arrives last triggers the build. Dragging moves
 * the grabbed marker only while from stays below to, and each change reports both values to the
 * listener.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VideoSeeker extends SeekBar {
	private static final String Tag = "<< VideoSeeker >>";
	
	public interface RangeUpdated {
		public void range(int left, int right);
	}

	/**
	 * The left edge is (width_ - mwidth_) * value / max_. Example: width 500, marker 20, max 10000
	 * and value 2500 put the rect at x 120 to 140.
	 */
	private class Marker {
		private int value_ = 0;
		private Rect rect_ = null;

		public Marker(int value) {
			setValue(value);
		}

		private void setValue(int value) {
			// Skipped while max_ is 0, which avoids dividing by zero; rect_ then stays null, and
			// onDraw draws nothing.
			if (0 < max_) {
				value_ = value;
				int x = (width_ - mwidth_) * value_ / max_;
				rect_ = new Rect(x, 0, x + mwidth_, getHeight() - 1);
			}
		}
		
		public int value() {
			return value_;
		}

		public void value(int value) {
			setValue(value);
			rangeUpdated();
		}
		
		/**
		 * Inverse of setValue: with the numbers above, x 240 gives 5000.
		 */
		public int axis2value(int x) {
			return max_ * x / (width_ - mwidth_);
		}
		
		public Rect rect() {
			return rect_;
		}
		
		public void move(int x) {
			// Only x from 1 to width_ - mwidth_ is taken; other values leave the marker where it
			// is.
			if (0 < x && x <= width_ - mwidth_) {
				value_ = max_ * x / (width_ - mwidth_);
				rect_ = new Rect(x, 0, x + mwidth_, getHeight() - 1);
				rangeUpdated();
			}
		}
		
		public boolean contains(MotionEvent event) {
			return rect_ != null && rect_.contains((int)event.getX(), (int)event.getY());
		}

	}

	private Bitmap marker_ = null;
	private int
	mwidth_ = 0, width_ = 0,
	max_ = 0,
	fromVal_ = 0, toVal_ = 0;
	private Marker
	from_ = null, to_ = null,
	target_ = null;
	private RangeUpdated listener_ = null;

	public VideoSeeker(Context context) {
		super(context);
	}

	public VideoSeeker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoSeeker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		width_ = getWidth();
		// A relayout rebuilds the markers at the new width from the saved values.
		if (0 < max_ && marker_!= null) setup();
	}
	
	public void setRangeUpdated(RangeUpdated listener) {
		listener_ = listener;
	}
	
	private void rangeUpdated() {
		// Kept in step with the markers, so a relayout rebuilds them where the user left them.
		if (from_ != null && to_ != null) {
			fromVal_ = from_.value();
			toVal_ = to_.value();
			if (listener_ != null) {
				listener_.range(fromVal_, toVal_);
			}
		}
	}

	public Bitmap marker() {
		return marker_;
	}
	
	public int from() {
		// Before the markers exist, returns the value passed to setup.
		return from_ != null ? from_.value() : fromVal_;
	}
	
	public int to() {
		return to_ != null ? to_.value() : toVal_;
	}

	public void marker(Bitmap bitmap) {
		marker_ = bitmap;
		mwidth_ = marker_.getWidth();
		if (0 < width_ && 0 < max_) setup();
	}
	
	public void from(int value) {
		// Has no effect until the markers exist.
		if (from_ != null) from_.value(value);
	}

	public void to(int value) {
		if (to_ != null) to_.value(value);
	}
	
	public void setup(int from, int to, int max) {
		max_ = max;
		fromVal_ = from;
		toVal_ = to;
		if (0 < width_ && marker_ != null) setup();
	}
		
	/**
	 * Markers are rebuilt from fromVal_/toVal_: the values given to setup(int, int, int), or the
	 * markers' own values since.
	 */
	private void setup() {
		from_ = new Marker(fromVal_);
		to_ = new Marker(toVal_);
		invalidate();
	}

	protected synchronized void onDraw(Canvas canvas) {
		if (marker_ != null) {
			Paint paint = new Paint();
			// Draws nothing until both rects exist; the line runs along the top, from the right
			// edge of from to the left edge of to.
			if (from_ != null && from_.rect() != null && to_ != null && to_.rect() != null) {
				canvas.drawBitmap(marker_, null, from_.rect(), paint);
				canvas.drawBitmap(marker_, null, to_.rect(), paint);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(4);
				canvas.drawLine(from_.rect().right, from_.rect().top, to_.rect().left, to_.rect().top, paint);
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				grab(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stick(event);
				break;
			case MotionEvent.ACTION_MOVE:
				move(event);
				break;
		}
		// Consumes every event, so SeekBar's own thumb handling never runs.
		return true;
	}

	private void grab(MotionEvent event) {
		// from is tested first, so where the markers overlap, a touch grabs from.
		if (from_ != null && from_.contains(event)) {
			target_ = from_;
		} else if (to_ != null && to_.contains(event)) {
			target_ = to_;
		}
	}

	private void move(MotionEvent event) {
		if (target_ != null) {
			int
			x = (int)event.getX(),
			v = target_.axis2value(x);
			// Accepted only if from stays strictly less than to after the move; otherwise the
			// marker stays put.
			if ((target_ == from_ && v < to_.value()) || (target_ == to_ && from_.value() < v)) {
				target_.move(x);
				invalidate();
			}
		}
	}

	private void stick(MotionEvent event) {
		if (target_ != null) target_ = null;
	}

}
