/*
 * ScrollView that snaps to the very top or bottom when the finger lifts. A fast fling decides the
 * direction; otherwise the scrolled fraction does. onScrollChanged keeps that fraction and
 * forwards scroll changes to an optional listener, fling records the last fling velocity, and
 * onTouchEvent combines the two on ACTION_UP. smoothFullScroll gives a separate animated scroll to
 * top or bottom over a fixed duration.
 */
package com.priteza.maxxaudio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class WavesScrollView extends ScrollView {

	public static final int FULL_SCROLL_DURATION = 500;
	/**
	 * Set by fling and reset to 0 once a scroll step is one pixel or less. A fling that has nearly
	 * stopped therefore no longer counts at the next release.
	 */
	private int m_FlingVelocity = 0;
	private int m_MinFlingVelocity = 3000;
	private double m_ScrolledRatioY = 0;
	private boolean m_IsAutoSnapEnabled = true;
	private double m_AutoSnapThreshold = 0.5;
    
    public interface ScrollViewListener {
        void onScrollChanged(WavesScrollView scrollView,
                int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener = null;

    public WavesScrollView(Context context) {
        super(context);
    }

    public WavesScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WavesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
    
    public double getScrolledRatioY() {
    	return m_ScrolledRatioY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
    	// The superclass runs first, so a fling started by this release has already set
    	// m_FlingVelocity through fling before the snap choice reads it.
    	boolean ret = super.onTouchEvent(ev);

    	// Check, which event is triggered
        switch (ev.getAction()) {
         case MotionEvent.ACTION_UP:
             // Snap automatically to top or bottom,
        	 // based on current scrolled ratio or fling velocity
             if (m_IsAutoSnapEnabled) {
	 			// Example: velocity 4000 snaps down and -4000 snaps up. At 2000 the ratio decides:
	 			// 0.3 goes up and 0.5 goes down.
	 			if (m_FlingVelocity > m_MinFlingVelocity) {
	 				postFullScroll(View.FOCUS_DOWN);
				}
	            else if (m_FlingVelocity < -m_MinFlingVelocity) {
	            	postFullScroll(View.FOCUS_UP);
	            }
				else if (m_ScrolledRatioY < m_AutoSnapThreshold) {
					postFullScroll(View.FOCUS_UP);				
				}
				else { // (m_ScrolledRatioY >= m_AutoSnapThreshold)
					postFullScroll(View.FOCUS_DOWN);
				}
	
             }
             break;
         default:
            break;
        }

        return ret;
    }
    
    private void postFullScroll(final int direction) {
 	    // fullScroll runs 100 ms later from the view's message queue rather than inside the touch
 	    // handler.
 	    postDelayed(new Runnable() {
	           @Override
	           public void run() {
	                fullScroll(direction);               
	           }
	    }, 100);
    }
    
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
    	// Calculate scrolling ratio based on the child element of the layout
    	final int maxY = getChildAt(0).getHeight()-getHeight();
    	// Fraction of the scrollable range: a 2000 px child in an 800 px view gives maxY 1200, so
    	// y 600 yields 0.5.
    	m_ScrolledRatioY = (double) y / (double) maxY;
    	
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
        
 	    if ( Math.abs(y - oldy) <= 1 ) {
	    	m_FlingVelocity = 0;
        }
        
        super.onScrollChanged(x, y, oldx, oldy);
    }
    
    @Override
	public void fling(int velocityY) {
		m_FlingVelocity = velocityY;
 	    super.fling(velocityY);
	}
	
	/**
	 * Going down targets the full child height, and ScrollView.scrollTo clamps that to the
	 * scrollable range, so the animation ends at the bottom. Directions other than down and up do
	 * nothing.
	 */
	public void smoothFullScroll(int direction) {
		int maxY = 0;
		// Scroll to bottom
		if ( View.FOCUS_DOWN == direction ) {
			// Get height of the layout to calculate bottom border of scrolling
			maxY = getChildAt(0).getHeight();
			realSmoothScrollTo(maxY, FULL_SCROLL_DURATION);
		}
		// Scroll to top
		else if ( View.FOCUS_UP == direction ) {
			realSmoothScrollTo(0, FULL_SCROLL_DURATION);
		}
	}
	
	/**
	 * Animates scrollY from its current value to y over the given duration, calling scrollTo on
	 * each animation frame.
	 */
	private void realSmoothScrollTo(int y, int duration) {
		
		// Prepare scrolling animation which updates the ScrollY value
		ValueAnimator realSmoothScrollAnimation =
				ValueAnimator.ofInt(getScrollY(), y);

		realSmoothScrollAnimation.setDuration(duration);
		realSmoothScrollAnimation.addUpdateListener(
	            new ValueAnimator.AnimatorUpdateListener() {
	                @Override
	                public void onAnimationUpdate(ValueAnimator animation) {
	                    int scrollTo = (Integer) animation.getAnimatedValue();
	                    scrollTo(0, scrollTo);
	                }
	            });	           
		
		// Start scrolling now
		realSmoothScrollAnimation.start();
	}

}
