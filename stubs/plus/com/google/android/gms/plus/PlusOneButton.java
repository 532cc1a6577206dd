/*
 * Stand-in for Google's +1 button (com.google.android.gms.plus.PlusOneButton): no version of its package is
 * served. It only shows a plain "+1" button; nothing is sent anywhere.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	/**
	 * The real button asks Google for the URL's +1 count here; the stand-in has nothing to ask.
	 */
	public void initialize(String url, int activityRequestCode) {
	}
}
