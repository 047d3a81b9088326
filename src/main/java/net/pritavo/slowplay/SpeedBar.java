/*
 * Treats the bar's position as running from 0 to 100 and uses it to pick one of nine fixed speed
 * percentages, drawn as dots with the selected one in red. A drag takes effect only when the
 * finger lifts: the raw position snaps to the nearest speed, a toast shows the new percent and
 * SlowPlay receives SPEED. speedUp and speedDown step through the same table, while setup sets a
 * speed silently. setProgress is overridden to take a speed value, not a bar position.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SpeedBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	private static final String Tag = "<< SpeedBar >>";
	/**
	 * Ordered ascending; the index in this table, not the value, decides the thumb position and
	 * the step order.
	 */
	private static final int[] Speeds =
		new int[] { 10, 25, 50, 75, 100, 125, 150, 200, 400 };

	private int value_ = 100;
	private Toast toast_ = null;

	public SpeedBar(Context context) {
		super(context);
	}

	public SpeedBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpeedBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		setOnSeekBarChangeListener(this);
	}

	public void setProgress(int value) {
		for (int i=0; i<Speeds.length; i++) {
			if (value == Speeds[i]) {
				// Maps the table index to a position, e.g. 100 is index 4, giving 4*100/8 = 50; a
				// value not in the table leaves the thumb where it is.
				super.setProgress(i * 100 / (Speeds.length - 1));
				break;
			}
		}
	}

	protected void onDraw(Canvas canvas) {
		if (Speeds != null) {
			Paint paint = new Paint();
			// Spaces the dots evenly across the padded track so each one sits at the thumb
			// position for its index.
			float step = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / (Speeds.length - 1);
			float top = 0.5f * getHeight();
			float rad = 0.3f * getHeight();
			for (int i = 0; i < Speeds.length; i++) {
				if (Speeds[i] == value_)
					paint.setColor(0xccff0000);
				else
					paint.setColor(0xccffffff);
				canvas.drawCircle(i * step + getPaddingLeft(), top, rad, paint);
			}
		}
		// The dots are painted first so the bar and thumb draw over them.
		super.onDraw(canvas);
	}

	/*
	 * implements
	 */
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
	}

	/*
	 * implements
	 */
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	/*
	 * implements
	 */
	public void onStopTrackingTouch(SeekBar seekbar) {
		// Snapping happens only on release, so intermediate drag positions never change the speed.
		progress(getProgress());
	}

	private void showToast() {
		// Cancelling the previous toast keeps rapid changes from queueing several toasts.
		if (toast_ != null)
			toast_.cancel();
		TextView text = new TextView(getContext());
		text.setText(String.format("%d %s", value_, "%"));
		text.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		text.setBackgroundColor(0xcc000000);
		text.setTextColor(0xffffffff);
		toast_ = new Toast(getContext());
		toast_.setView(text);
		toast_.setGravity(Gravity.CENTER, 0, 0);
		toast_.show();
	}

	private int index() {
		for (int i=0; i<Speeds.length; i++) {
			if (value_ == Speeds[i])
				return i;
		}
		// Returns -1 when value_ is outside the table, e.g. after setup with an unlisted value.
		return -1;
	}

	private void changeProgress(int value, boolean init) {
		value_ = value;
		showToast();
		// Snaps the thumb to the exact position of the chosen speed.
		setProgress(value_);
		SlowPlay.Signal(SlowPlay.Request.SPEED, value_);
	}
	private void progress(int prog) {
		// step is 100/8 = 12 by integer division; e.g. prog 55 lies in [48,60) and 55-48=7 is at
		// least 60-55=5, so it rounds up to index 5, 125%, while prog 50 stays at index 4, 100%.
		int step = 100 / (Speeds.length - 1);
		for (int j=0; j<Speeds.length; j++) {
			int from = j * step;
			int to = (j+1) * step;
			if (from <= prog && prog < to) {
				int i = j;
				if (prog - from >= to - prog)
					i++;
				// No toast or signal is produced when the snapped speed equals the current one.
				if (value_ != Speeds[i]) {
					changeProgress(Speeds[i], false);
				}
				break;
			}
		}
	}

	public void setup(int value) {
		// Sets the speed without a toast or SPEED signal, unlike changeProgress.
		value_ = value;
		setProgress(value_);
	}
	public int speedUp() {
		// At the top of the table nothing changes; if value_ is unlisted, index() is -1 and this
		// picks the slowest speed.
		int i = index() + 1;
		if (i < Speeds.length)
			changeProgress(Speeds[i], false);
		return value_;
	}
	public int speedDown() {
		// At the bottom, or with an unlisted value, nothing changes; the current speed is returned
		// either way.
		int i = index() - 1;
		if (i >= 0)
			changeProgress(Speeds[i], false);
		return value_;
	}
}
