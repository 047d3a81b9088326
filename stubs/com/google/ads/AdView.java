/*
 * Stand-in for the ad SDK's AdView (com.google.ads). It loads no ads: loadAd shows a plain
 * placeholder banner where the ad would be.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xff, 0xe0, 0x82));
		setTextColor(Color.BLACK);
		setText("Ad");
	}
}
