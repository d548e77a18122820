/*
 * Rotary knob view that draws one bitmap rotated about its centre by mAngle. That angle maps
 * linearly to a progress value from 0 at mStartAngle to 100 at mEndAngle. Drag moves go through
 * moved, which turns the touch point into a clamped angle, checks allowRotate and calls setAngle.
 * setAngle reports changes with is_user true and setProgress with is_user false, and each keeps
 * mAngle and mProgress in step. A release with no progress change during the gesture is reported
 * as a click.
 */
package com.priteza.maxxaudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {

	// 弧状滑块滑动时的监听
	public interface OnSeekChangeListener {
		public void onProgressChange(CircularSeekBar view, int newProgress, boolean is_user);
	}

	private Context mContext;
	// 图片滑块
	private Bitmap mProgressMark;
	// 滑块滑动响应范围
	private static final int SEEK_AREA_WIDTH = 100;
	// 滑块圆的圆心
	private float mCenterX, mCenterY;
	// 滑块所在的角度（范围：mStartAngle - mEndAngle）
	private float mAngle = 0.0f;
	// 滑块进度条（范围：0 - 100）
	private int mProgress = -1;
	// 滑动监听器
	private OnSeekChangeListener mListener;
	// 滑块开始的角度
	private float mStartAngle = -143;
	// 滑块结束的角度
	private float mEndAngle = 143;

	// 记录是否曾经有拖动状态，如果有则在up的时候进行回调，通过这个区分点击一下不会有回调
	private boolean mIsMovedOnTouchEvent;

	// 滑块转动一次的最大角度差，超过这个差值不会转动
	private float mMaxAngleOffset = 40;

	private boolean mCalledFromSetAngle = false;
	
	public CircularSeekBar(Context context) {
		super(context);
		mContext = context;
		initDrawable();
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initDrawable();
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDrawable();
	}

	public void initDrawable() {
		mProgressMark = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.knob_12oclock);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		mCenterX = width / 2;
		mCenterY = height / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawMarkerAtAngle(canvas);
		super.onDraw(canvas);
	}

	/**
	 * 绘制滑块
	 */
	public void drawMarkerAtAngle(Canvas canvas) {
		// The bitmap is centred in the view and turned about the view centre, clockwise for
		// positive mAngle, so angle 0 shows it as decoded.
		float w = mProgressMark.getWidth() / 2.0f;
		float h = mProgressMark.getHeight() / 2.0f;
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;

		// Save the canvas prior to the rotation
		canvas.save();

		// Rotate the Image
		canvas.rotate(mAngle, cx, cy);

		// Draw Bitmap
		canvas.drawBitmap(mProgressMark, cx - w, cy - h, null);

		// Restore canvas after drawing bitmap
		canvas.restore();

	}

	/**
	 * 返回mAngle角
	 */
	public float getAngle() {
		return mAngle;
	}

	/**
	 * 设置mAngle角
	 */
	protected void setAngle(float angle) {
		// 如果进度变化了，就回调
		float rotated_angle = angle - mStartAngle;
		// Maps the angle back to a percentage. Over the default 286-degree range, angle 0 gives
		// 143/286*100 = 50. The int cast truncates, so -143 gives 0 and 143 gives 100.
		float max_rotate_angle = mEndAngle - mStartAngle;
		float done_percent = (rotated_angle / max_rotate_angle) * 100;
		// A change counts as a drag only when the truncated progress differs. The angle and
		// progress are stored and reported only while the view is activated; otherwise the knob
		// stays where it is, though it is still redrawn.
		if (mProgress != (int) done_percent) {
			mIsMovedOnTouchEvent = true;
			if (this.isActivated()) {
				mAngle = angle;
				mProgress = (int) done_percent;
				if (null != mListener) {
					mListener.onProgressChange(this, getProgress(), true);
				}
			}
		}
		invalidate();
	}

	public int getProgressMarkWidth() {
		return mProgressMark.getWidth();
	}
	
	public int getProgressMarkHeight() {
		return mProgressMark.getHeight();
	}
	
	public float getStartAngle() {
		return mStartAngle;
	}

	public float getEndAngle() {
		return mEndAngle;
	}

	public float getMaxAngleOffset() {
		return mMaxAngleOffset;
	}
		
	/**
	 * 设置拖动监听
	 * 
	 * @param listener
	 */
	public void setSeekBarChangeListener(OnSeekChangeListener listener) {
		mListener = listener;
	}

	public OnSeekChangeListener getSeekBarChangeListener() {
		return mListener;
	}

	/**
	 * 取得进度条数值
	 */
	public int getProgress() {
		return mProgress;
	}

	/**
	 * 设置进度条数值
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		// mProgress starts at -1, so a first call with any value from 0 to 100 updates and
		// notifies. Passing the current value again does nothing.
		if (mProgress != progress) {
			mProgress = progress;
			// Inverse of the mapping in setAngle: 50 gives 50*286/100 - 143 = 0 degrees. Values
			// outside 0 to 100 are not clamped.
			mAngle = mProgress * (mEndAngle - mStartAngle) / 100 + mStartAngle;
			if (null != mListener) {
				mListener.onProgressChange(this, getProgress(), false);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		boolean up = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsMovedOnTouchEvent = false;
			break;
		case MotionEvent.ACTION_UP:
			if (mIsMovedOnTouchEvent) {
				up = true;
				moved(x, y, up);
			} else {
				// 为了处理点击事件,设置setOnClickListener
				if (isEnabled()) {
					performClick();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moved(x, y, up);
			break;
		default:
			break;
		}
		// Returning true for every action keeps the MOVE and UP events of the gesture coming to
		// this view.
		return true;
	}

	private void moved(float x, float y, boolean up) {
		if (!up) {
			// arctan2返回的是原点（即圆心）到点（x，y）的角度
			// 图片初始角度和这里x，y的对应关系：角度0对应x,y = 0, a(带正负号) (a表示图片所在那一半的宽度)
			// 角度-90对应x,y = -a , 0
			// 角度+90对应x,y = a, 0
			// 角度-180(或+180)对应x,y = 0 , a
			float angle = (float) Math.toDegrees(Math.atan2(x - mCenterX, mCenterY - y));
			if (angle < this.mStartAngle){
				angle = this.mStartAngle;
			} else if(angle > this.mEndAngle) {
				angle = this.mEndAngle;
			}
			if (allowRotate(angle)) {
				// 设置当前角度
				setAngle(angle);
			}
		}
		invalidate();
	}

	/**
	 * 判断滑块是否可以旋转到这一点！<br>
	 * 屏蔽从一个位置到另一个位置旋转时角度超出范围之外的位置！
	 * 
	 * @param angle
	 */
	public boolean allowRotate(float angle) {
		// The 40-degree limit rejects jumps. Going from near -143 to a touch pinned at 143 across
		// the bottom gap fails the test, so the knob does not snap across. A disabled view never
		// rotates.
		if ((isEnabled()) && (angle >= this.mStartAngle) && (angle <= this.mEndAngle)
				&& (Math.abs(angle - mAngle) < mMaxAngleOffset)) {
			return true;
		} else{
			return false;
		}
	}
}
