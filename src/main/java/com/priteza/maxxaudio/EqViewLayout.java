/*
 * LinearLayout that places each EQView child in a box given as fractions of its own size, read
 * from four styled attributes. Children of other types are not laid out by onLayout.
 */
package com.priteza.maxxaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class EqViewLayout extends LinearLayout {
	// Child can have multiple EqViews
	// Each EqView should be sized in coordinates relative to the parent LinearLayout
	public EqViewLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		// Get the attribute for this EqViewLayout
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.EqViewLayout);
		// Indexes 0 to 3 follow the attribute order of the EqViewLayout styleable.
		widthOffsetRatio = styledAttributes.getFloat(0,0);
		heightCenterRatio = styledAttributes.getFloat(1,0);
		widthRatio = styledAttributes.getFloat(2,1);
		heightRatio = styledAttributes.getFloat(3,1);
		styledAttributes.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();
			
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			if (childView instanceof EQView) {
				int parentHeight = b - t;
				int parentWidth = r - l;
				
				// Example: a 1000x400 parent with offset 0.1, width 0.8, centre 0.5 and height 0.6
				// gives left 100, right 900, top 80 and bottom 320, relative to this layout.
				int childLeft = (int)(parentWidth * widthOffsetRatio);
				int childRight = (int)(parentWidth * (widthOffsetRatio + widthRatio));
				int childTop = (int)(parentHeight * (heightCenterRatio - 0.5 * heightRatio));
				int childBottom = (int)(parentHeight * (heightCenterRatio + 0.5 * heightRatio));
										
				childView.layout(childLeft, childTop, childRight, childBottom);	
				
			}
		}
	}

	float widthOffsetRatio;
	float heightCenterRatio;
	float widthRatio;
	float heightRatio;
}
