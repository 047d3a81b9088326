/*
 * Wraps a SpeedBar found by id after inflation and forwards speed stepping and setup to it. It
 * shows or hides itself with GONE, so it takes no layout space while hidden.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SpeedPanel extends LinearLayout {
	private static final String Tag = "<< SpeedPanel >>";
	
	private SpeedBar speed_ = null;
	private Handler handler_ = new Handler();
	
	public SpeedPanel(Context context) {
		super(context);
	}

	public SpeedPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		speed_ = (SpeedBar) findViewById(R.id.speedbar);
	}

	public boolean active() {
		return getVisibility()==VISIBLE;
	}
	public void active(boolean onoff) {
		setVisibility(onoff ? VISIBLE : GONE);
	}
	public void toggle() {
		// Switches between VISIBLE and GONE; an INVISIBLE panel counts as inactive and becomes
		// VISIBLE.
		setVisibility(active() ? GONE : VISIBLE);
	}
	public int speedUp() {
		return speed_.speedUp();
	}
	public int speedDown() {
		return speed_.speedDown();
	}
	public void setup(int speed) {
		speed_.setup(speed);
	}
}
