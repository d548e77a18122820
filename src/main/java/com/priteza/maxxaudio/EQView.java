/*
 * Draws an interactive ten-band equalizer: a curve computed by the native MaxxAudioEQGraph helper,
 * plus one draggable knob per band, over a logarithmic frequency axis and a linear gain axis. The
 * constructors read attributes, load the native library once and initialise the native graph with
 * the axis ranges. They then create the bands, each of which pushes its parameters to the native
 * graph through UpdateGraph. Touch handling turns one-finger drags into frequency and gain changes
 * and two-finger pinches into Q changes, and reports them to the Callback, while SetBandParam
 * applies values from outside. Hit testing reads the knob positions that onDraw stored during the
 * last draw.
 */
package com.priteza.maxxaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.priteza.maxxaudio.EQView.Callback.BandeChangeType;
import com.priteza.maxxutil.MaxxLogger;

import java.util.HashMap;
import java.util.Map;

public class EQView extends ImageView {

	public static final int KEY_WAVESFX_PARAMETER_EQ_BAND_TYPE = 5;
	public static final int KEY_WAVESFX_PARAMETER_EQ_BAND_FREQ = 6;
	public static final int KEY_WAVESFX_PARAMETER_EQ_BAND_GAIN = 7;
	public static final int KEY_WAVESFX_PARAMETER_EQ_BAND_Q = 8;
	public static final int KEY_WAVESFX_PARAMETER_EQ_BAND_STATE = 9;
	public static final int BANDS_NUM = 10;
	/**
	 * Hit radius in pixels around a knob centre; findNearestBand compares squared distances
	 * against 35*35 = 1225.
	 */
	public static final int touchRadius = 35;

	public float min_freq = 76.0f;
	public float max_freq = 14000.0f;
	/**
	 * Cached logarithms used by the frequency and x mappings; they must be recomputed whenever
	 * min_freq or max_freq change, as InitFromAttributes does.
	 */
	public float log_min_freq = (float) Math.log(min_freq);
	public float log_max_freq = (float) Math.log(max_freq);
	public float min_gain = -15f;
	public float max_gain = 15f;
	public float min_q = 0.4f;
	public float max_q = 6.0f;
	public boolean mShowGrid = false;
	/**
	 * Index of the band currently being dragged, or -1 while no finger holds a knob.
	 */
	private int m_touchedBand = -1;
	/**
	 * Band drawn highlighted and targeted by pinch gestures; it starts at band 0 and keeps the
	 * last grabbed band after the finger lifts.
	 */
	private int m_lastTouchedBand = 0;
	/**
	 * Gain limits of the area a knob can be dragged in, narrower than the ±15 dB axis;
	 * onSizeChanged converts them to pixel bounds.
	 */
	float mKnobGainMax = 6.7f;
	float mKnobGainMin = -6.7f;
	/**
	 * Fractions of the width left free on each side of the knob drag area.
	 */
	float mKnobPaddingRatioL = 0.05f;
	float mKnobPaddingRatioR = 0.05f;
	float mRectKnobLeft = 0;
	float mRectKnobRight = 0;
	float mRectKnobTop = 0;
	float mRectKnobBottom = 0;
	float mKnobRadius = 0;
	public int mGridFreq[];
	public int mGridGain[];
	private int mWidth;
	private int mHeight;
	private Paint m_Paint;
	private Path m_Path;
	private Shader m_Shader;
	Drawable m_thumb_on;
	Drawable m_thumb_off;
	Drawable m_pass_thumb;
	private EQBand m_bands[];
	/**
	 * Number of curve samples read from the native graph and the vertical range those samples use;
	 * drawEqLine maps both to pixels.
	 */
	final int DEFAULT_EQLINE_RESOLUTION_X = 200;
	final float DEFAULT_EQLINE_RESOLUTION_Y = 1024;
	int mEqLineResolutionX;
	float mEqLineResolutionY;
	int m_eqLineColor;
	float m_eqLineWidth;
	/**
	 * Shared by all instances, so the native library is loaded at most once per process.
	 */
	private static boolean sIsLibraryLoaded = false;

	/**
	 * Last known position per pointer id, used to measure how the distance between two fingers
	 * changes between move events.
	 */
	private Map<Object, PointF> m_lastTouch = new HashMap<Object, PointF>();
	private Callback m_Callback;

	public EQView(Context context) {
		super(context);
		// The context must implement Callback, otherwise this cast throws ClassCastException; the
		// attribute constructors leave the callback null until SetCallback.
		m_Callback = (Callback) context;
		this.m_eqLineColor = Color.WHITE;
		this.m_eqLineWidth = 1.0f;
		// Without attributes the thumbs and line resolutions are the layout's defaults.
		this.m_thumb_on = context.getResources().getDrawable(R.drawable.eq_band_on);
		this.m_thumb_off = context.getResources().getDrawable(R.drawable.eq_band_off);
		this.m_pass_thumb = context.getResources().getDrawable(R.drawable.eq_pass_band);
		this.mEqLineResolutionX = DEFAULT_EQLINE_RESOLUTION_X;
		this.mEqLineResolutionY = DEFAULT_EQLINE_RESOLUTION_Y;
		LoadLibraryIfNeeded();
		MaxxAudioEQGraph.Init(min_gain, max_gain, (int) min_freq,
				(int) max_freq, mEqLineResolutionX, mEqLineResolutionY);
		initEQView();
	}

	public EQView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before Init because Init takes the gain, frequency and resolution
		// values, and Init runs before initEQView because every new band pushes itself to the
		// native graph.
		InitFromAttributes(context, attrs);
		LoadLibraryIfNeeded();
		MaxxAudioEQGraph.Init(min_gain, max_gain, (int) min_freq,
				(int) max_freq, mEqLineResolutionX, mEqLineResolutionY);
		initEQView();
	}

	public EQView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitFromAttributes(context, attrs);
		LoadLibraryIfNeeded();
		MaxxAudioEQGraph.Init(min_gain, max_gain, (int) min_freq,
				(int) max_freq, mEqLineResolutionX, mEqLineResolutionY);
		initEQView();
	}

	/**
	 * Values missing from the XML keep the field defaults, except the line colour, which falls
	 * back to yellow, and the thumbs, which become null when absent.
	 */
	private void InitFromAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.EQView);
		try {
			m_thumb_on = a.getDrawable(R.styleable.EQView_eq_band_on);
			m_thumb_off = a.getDrawable(R.styleable.EQView_eq_band_off);
			m_pass_thumb = a.getDrawable(R.styleable.EQView_eq_pass_band);

			m_eqLineWidth = a.getDimension(R.styleable.EQView_eqLineWidth,
					1.0f);
			m_eqLineColor = a.getColor(R.styleable.EQView_eqLineColor,
					Color.YELLOW);
			min_gain = a.getFloat(R.styleable.EQView_min_gain, min_gain);
			max_gain = a.getFloat(R.styleable.EQView_max_gain, max_gain);
			min_freq = a.getFloat(R.styleable.EQView_min_freq, min_freq);
			max_freq = a.getFloat(R.styleable.EQView_max_freq, max_freq);
			this.log_min_freq = (float) Math.log(min_freq);
			this.log_max_freq = (float) Math.log(max_freq);
			mEqLineResolutionX = a.getInt(
					R.styleable.EQView_eqLineResolutionX,
					DEFAULT_EQLINE_RESOLUTION_X);
			mEqLineResolutionY = a.getFloat(
					R.styleable.EQView_eqLineResolutionY,
					DEFAULT_EQLINE_RESOLUTION_Y);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The edit-mode flag is handed to the native helper on every construction, but the library is
	 * loaded only outside the layout editor and only by the first instance.
	 */
	private void LoadLibraryIfNeeded() {
		MaxxAudioEQGraph.sIsInEditMode = this.isInEditMode();
		if (sIsLibraryLoaded == false && !isInEditMode()) {
			sIsLibraryLoaded = true;
			System.loadLibrary("EQGraphLib");
		}
	}

	/**
	 * getWidth() is usually 0 before layout, so the gradient built here is replaced in
	 * onSizeChanged; it fades the curve from transparent at both edges to full colour between 15%
	 * and 85% of the width. Every call replaces all bands with fresh ones (off, bell, default
	 * frequency) and resets the native graph to them.
	 */
	public void initEQView() {
		m_Path = new Path();
		final int colors[] = { Color.argb(0, Color.red(m_eqLineColor),
				Color.green(m_eqLineColor), Color.blue(m_eqLineColor)),
				m_eqLineColor, m_eqLineColor,
				Color.argb(0, Color.red(m_eqLineColor),
						Color.green(m_eqLineColor), Color.blue(m_eqLineColor)) };
		final float positions[] = { 0.0f, 0.15f, 0.85f, 1.0f };
		m_Shader = new LinearGradient(0, 0, getWidth(), 0, colors, positions,
				TileMode.CLAMP);
		m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_Paint.setStrokeWidth(m_eqLineWidth);
		m_Paint.setStyle(Style.STROKE);
		m_Paint.setAntiAlias(true);
		m_Paint.setStrokeJoin(Join.ROUND);
		m_Paint.setStrokeCap(Cap.ROUND);
		m_Paint.setShader(m_Shader);
		if (m_bands == null) {
			m_bands = new EQBand[BANDS_NUM];
		}
		for (int i = 0; i < BANDS_NUM; i++) {
			m_bands[i] = new EQBand(i);
			MaxxLogger.Info("Inited mband["+i+"]="+m_bands[i].getFreq()+","+m_bands[i].m_gain);
			m_bands[i].UpdateGraph();
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		final int colors[] = { Color.argb(0, Color.red(m_eqLineColor),
				Color.green(m_eqLineColor), Color.blue(m_eqLineColor)),
				m_eqLineColor, m_eqLineColor,
				Color.argb(0, Color.red(m_eqLineColor),
						Color.green(m_eqLineColor), Color.blue(m_eqLineColor)) };
		final float positions[] = { 0.0f, 0.15f, 0.85f, 1.0f };
		m_Shader = new LinearGradient(0, 0, w, 0, colors, positions,
				TileMode.CLAMP);
		m_Paint.setShader(m_Shader);
		mKnobRadius = m_thumb_on.getMinimumWidth() * 0.5f;
		mRectKnobLeft = mWidth * mKnobPaddingRatioL;
		mRectKnobRight = mWidth * (1 - mKnobPaddingRatioR);
		mRectKnobTop = gainToY(mKnobGainMax);
		mRectKnobBottom = gainToY(mKnobGainMin);
	}

	/**
	 * In the native samples, half of mEqLineResolutionY means 0 dB, and each sample's offset from
	 * that midpoint is scaled to the view height and flipped. Example: height 600 and resolution
	 * 1024 give a yRatio of about 0.586, so a sample of 768 lands at 300 - 256*0.586 = 150.
	 * Samples 0 to mEqLineResolutionX-1 spread evenly from x 0 to the full width.
	 */
	private void drawEqLine(Canvas canvas) {
		float yRatio = mHeight / mEqLineResolutionY;
		float y = MaxxAudioEQGraph.GetEQY(0);
		y = mHeight / 2.0f - (y - mEqLineResolutionY / 2.0f) * yRatio;
		float x = 0;
		m_Path.rewind();
		m_Path.moveTo(x, y);
		for (int i = 1; i < mEqLineResolutionX; i++) {
			y = MaxxAudioEQGraph.GetEQY(i);
			y = mHeight / 2.0f - (y - mEqLineResolutionY / 2.0f) * yRatio;
			x = (mWidth * (float) i) / (mEqLineResolutionX - 1);
			m_Path.lineTo(x, y);
		}
		canvas.drawPath(m_Path, m_Paint);
	}

	/**
	 * Recomputes and stores each knob position from its frequency and gain. Example at height 600
	 * and ±15 dB: a gain of 6 puts the knob at 300 - 6*600/30 = 180. Pass filters use the pass
	 * thumb whatever the selection; other bands show the on thumb only for m_lastTouchedBand.
	 */
	private void drawEqKnob(Canvas canvas) {
		for (int i = 0; i < BANDS_NUM; i++) {
			m_bands[i].m_x = this.frequencyToX(m_bands[i].getFreq());
			m_bands[i].m_y = mHeight / 2 - (m_bands[i].m_gain * mHeight)
					/ (max_gain - min_gain);
			Drawable d;
			if (m_bands[i].m_eqType == EQType.BT_HIGH_PASS
					|| m_bands[i].m_eqType == EQType.BT_LOW_PASS) {
				d = m_pass_thumb;
			} else {
				d = i == m_lastTouchedBand ? m_thumb_on : m_thumb_off;
			}
			int left = (int) (m_bands[i].m_x - mKnobRadius);
			int top = (int) (m_bands[i].m_y - mKnobRadius);
			int right = (int) (m_bands[i].m_x + mKnobRadius);
			int bottom = (int) (m_bands[i].m_y + mKnobRadius);
			d.setBounds(left, top, right, bottom);
			d.draw(canvas);
		}
	}

	/**
	 * The arrays are kept by reference and drawGrid iterates them, so both must be set before
	 * showGrid(true), which takes effect on the next redraw.
	 */
	public void setGrid(int freq[], int gain[]) {
		mGridFreq = freq;
		mGridGain = gain;
	}

	public void showGrid(boolean show) {
		mShowGrid = show;
	}

	/**
	 * Overlay of green lines at each grid frequency and gain, a white view border and the red
	 * dashed knob drag area.
	 */
	private void drawGrid(Canvas canvas) {
		Paint pGreen = new Paint();
		pGreen.setColor(Color.GREEN);
		Paint pWhite = new Paint();
		pWhite.setColor(Color.WHITE);
		pWhite.setStyle(Style.STROKE);
		Paint pRed = new Paint();
		pRed.setColor(Color.RED);
		pRed.setStyle(Style.STROKE);
		pRed.setPathEffect(new DashPathEffect(new float[] { 30, 30 }, 0));
		int freq, gain;
		float h = canvas.getHeight();
		float w = canvas.getWidth();

		for (int f : mGridFreq) {
			freq = f;
			float x0 = frequencyToX(freq);
			canvas.drawLine(x0, 0, x0, canvas.getHeight(), pGreen);
		}

		for (int g : mGridGain) {
			gain = g;
			float y0 = gainToY(gain);
			canvas.drawLine(0, y0, canvas.getWidth(), y0, pGreen);
		}
		canvas.drawRect(0, 0, w, h, pWhite);
		canvas.drawRect(mRectKnobLeft, mRectKnobTop, mRectKnobRight,
				mRectKnobBottom, pRed);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The curve is drawn first, the knobs on top, then the optional grid.
		super.onDraw(canvas);
		drawEqLine(canvas);
		drawEqKnob(canvas);
		if (mShowGrid) {
			drawGrid(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bRet = true;

		switch (event.getSource() & InputDevice.SOURCE_CLASS_MASK) {
		case InputDevice.SOURCE_CLASS_POINTER:
			int action = event.getAction();
			// id of the pointer at the action's index; the only pointer's id for ACTION_DOWN / ACTION_UP
			int pointer_id = event.getPointerId(0);

			switch (action & MotionEvent.ACTION_MASK) {
			// A secondary finger lifted: the bits from 8 upward of the action hold its pointer
			// index, and its id is used to forget its last position. It falls through, so any drag
			// in progress also ends.
			case MotionEvent.ACTION_POINTER_UP:
				action = event.getAction();
				pointer_id = event.getPointerId(action >> 8);
			case MotionEvent.ACTION_UP: {
				if (m_lastTouch.containsKey(pointer_id)) {
					m_lastTouch.remove(pointer_id);
				}
				m_touchedBand = -1;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// One finger drags; if ACTION_DOWN missed every knob, the first move within 35 px
				// of one grabs it, and the position is recorded for a later pinch.
				if (event.getPointerCount() == 1) {
					if (m_touchedBand < 0) {
						m_touchedBand = findNearestBand(event.getX(0),
								event.getY(0));
						if (m_touchedBand >= 0) {
							bRet = true;
						} else {
							bRet = false;
						}
					}
					if (m_touchedBand >= 0) {
						updateTouchedBand(event.getX(0), event.getY(0));
						m_lastTouchedBand = m_touchedBand;
					}

					if (!m_lastTouch.containsKey(event.getPointerId(0))) {
						m_lastTouch.put(event.getPointerId(0), new PointF(
								event.getX(0), event.getY(0)));
					}
					m_lastTouch.get(event.getPointerId(0)).x = event.getX(0);
					m_lastTouch.get(event.getPointerId(0)).y = event.getY(0);

				}
				// Two fingers pinch only while no knob is held, and the Q of the last touched band
				// follows the change in finger distance.
				if ((event.getPointerCount() == 2) && (m_lastTouchedBand >= 0)) {
					if (m_touchedBand < 0) {
						// prev_d stays 0 when either finger has no recorded position, and
						// updateTouchedBandQ ignores a zero distance, so such a move only records
						// positions.
						float prev_d = 0.0f;
						if (m_lastTouch.containsKey(event.getPointerId(0))
								&& m_lastTouch.containsKey(event
										.getPointerId(1))) {
							float prev_d_x = m_lastTouch.get(
									event.getPointerId(0)).x
									- m_lastTouch.get(event.getPointerId(1)).x;
							float prev_d_y = m_lastTouch.get(
									event.getPointerId(0)).y
									- m_lastTouch.get(event.getPointerId(1)).y;
							prev_d = (float) Math.sqrt(prev_d_x * prev_d_x
									+ prev_d_y * prev_d_y);
						}
						float d_x = event.getX(0) - event.getX(1);
						float d_y = event.getY(0) - event.getY(1);
						float d = (float) Math.sqrt(d_x * d_x + d_y * d_y);
						updateTouchedBandQ(prev_d, d);

						// Current positions are stored so the next move compares against this one.
						if (!m_lastTouch.containsKey(event.getPointerId(0))) {
							m_lastTouch.put(event.getPointerId(0),
									new PointF(event.getX(0), event.getY(0)));
						} else {
							m_lastTouch.get(event.getPointerId(0)).x = event
									.getX(0);
							m_lastTouch.get(event.getPointerId(0)).y = event
									.getY(0);
						}
						if (!m_lastTouch.containsKey(event.getPointerId(1))) {
							m_lastTouch.put(event.getPointerId(1),
									new PointF(event.getX(1), event.getY(1)));
						} else {
							m_lastTouch.get(event.getPointerId(1)).x = event
									.getX(1);
							m_lastTouch.get(event.getPointerId(1)).y = event
									.getY(1);
						}
					}
				}

				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// Ends the drag but keeps the recorded positions.
				m_touchedBand = -1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// This falls through into ACTION_DOWN with the id of the pointer at the index in the
				// action bits. Plain ACTION_DOWN keeps the id of its only pointer.
				action = event.getAction();
				pointer_id = event.getPointerId(action >> 8);
			case MotionEvent.ACTION_DOWN: {
				// Only the pointer whose id matches the action is hit-tested and recorded; a knob
				// already held stays held when another finger goes down.
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (pointer_id == event.getPointerId(i)) {
						if (m_touchedBand < 0) {
							m_touchedBand = findNearestBand(event.getX(i),
									event.getY(i));
							if (m_touchedBand >= 0) {
								bRet = true;
								pointer_id = event.getPointerId(i);
							}

						}
						if (m_touchedBand >= 0) {
							m_lastTouchedBand = m_touchedBand;
							invalidate();
						}

						m_lastTouch.put(event.getPointerId(i), new PointF(
								event.getX(i), event.getY(i)));
					}
				}
				break;
			}
			default: {
				Log.e("MaxxAudio", "Action = " + event.getAction());
			}
			}
			break;
		}
		return bRet;
	}

	/**
	 * The Q of m_lastTouchedBand is scaled by 1 - 3*(d - prev_d)/width, so spreading the fingers
	 * lowers Q and pinching raises it. Example: width 1000 and fingers 100 px further apart turn Q
	 * 2 into 2*0.7 = 1.4. Results not strictly between min_q and max_q are dropped and the old Q
	 * stays.
	 */
	private void updateTouchedBandQ(float prev_d, float d) {
		if ((m_lastTouchedBand >= 0) && (prev_d != 0.0) && (d != 0.0)) {
			float Q = m_bands[m_lastTouchedBand].m_Q * (1.0f - 3.0f * (d - prev_d) / mWidth);
			if ((Q > min_q) && (Q < max_q)) {
				m_bands[m_lastTouchedBand].m_Q = Q;
				Log.e("MaxxAudio", "prevD=" + prev_d + " d=" + d + " Q=" + Q
						+ " accepted");
				m_bands[m_lastTouchedBand].UpdateGraph();
				if (m_Callback != null) {
					m_Callback.OnChange(m_bands[m_lastTouchedBand],
							BandeChangeType.BandQ);
				}
				invalidate();
			} else {
				Log.e("MaxxAudio", "prevD=" + prev_d + " d=" + d + " Q=" + Q
						+ " rejected");
			}
		}
	}

	/**
	 * X is clamped to the drag area, so the frequency stays between those at 5% and 95% of the
	 * width; Y sets gain only for bell and shelf types, so pass filters keep theirs. The first
	 * drag of an off band switches it on and reports All, later drags report BandGainFreq, and
	 * without a callback the state is left as it is.
	 */
	private void updateTouchedBand(float X, float Y) {
		if (m_touchedBand >= 0) {
			X = X < mRectKnobLeft ? mRectKnobLeft : X;
			X = X > mRectKnobRight ? mRectKnobRight : X;
			m_bands[m_touchedBand].setFreq(xToFreqency(X));
			if (m_bands[m_touchedBand].m_eqType != EQType.BT_HIGH_PASS
					&& m_bands[m_touchedBand].m_eqType != EQType.BT_LOW_PASS) {
				Y = Y < mRectKnobTop ? mRectKnobTop : Y;
				Y = Y > mRectKnobBottom ? mRectKnobBottom : Y;
				m_bands[m_touchedBand].m_gain = yToGain(Y);
			}
			if (m_Callback != null) {
				if( m_bands[m_touchedBand].m_state > 0) {
					m_Callback.OnChange(m_bands[m_touchedBand],
							BandeChangeType.BandGainFreq);					
				} else {
					m_bands[m_touchedBand].m_state = 1; // ACTIVATE ON FIRST CHANGE
					m_Callback.OnChange(m_bands[m_touchedBand],
							BandeChangeType.All);
				}
			}
			m_bands[m_touchedBand].UpdateGraph();
			invalidate();
		}
	}

	/**
	 * Returns the band whose last drawn knob centre is nearest within 35 px, or -1. The squared
	 * distance is truncated to int, and on equal distances the lower index wins because a later
	 * band must be strictly closer.
	 */
	private int findNearestBand(float x, float y) {
		int retVal = -1;
		int minD = -1;

		for (int i = 0; i < BANDS_NUM; i++) {

			int d = (int) ((m_bands[i].m_x - x) * (m_bands[i].m_x - x) + (m_bands[i].m_y - y)
					* (m_bands[i].m_y - y));

			if ((d < (touchRadius * touchRadius))
					&& ((minD < 0) || (minD > d))) {
				minD = d;
				retVal = i;
			}

		}
		return retVal;
	}

	/**
	 * Logarithmic mapping: x 0 gives min_freq and x equal to the width gives max_freq. Example:
	 * width 1000 and x 500 give sqrt(76*14000), about 1031 Hz. It depends on mWidth, which is 0
	 * until onSizeChanged.
	 */
	public float xToFreqency(float x) {
		float retVal = (float)Math.exp(((log_max_freq - log_min_freq) * x / mWidth + log_min_freq));
		return retVal;
	}

	/**
	 * Inverse of xToFreqency; frequencies outside the range map outside 0 to the width.
	 */
	public float frequencyToX(float f) {
		float retVal = mWidth * ((float) Math.log(f) - log_min_freq) / (log_max_freq - log_min_freq);
		return retVal;
	}

	/**
	 * Linear mapping: y 0 is max_gain and y equal to the height is min_gain. Example: height 600
	 * and y 150 give 30*450/600 - 15 = 7.5 dB, and gainToY(7.5) returns 150.
	 */
	public float yToGain(float y) {
		return ((max_gain - min_gain) * (mHeight - y) / mHeight + min_gain);
	}

	public float gainToY(float gain) {
		return ((gain - max_gain) * mHeight / (min_gain - max_gain));
	}

	/**
	 * Each band reads the enclosing view's frequency range and edit mode, and mirrors its
	 * parameters into native graph slot m_id.
	 */
	public class EQBand {
		/**
		 * Knob centre in pixels, written by drawEqKnob and read by findNearestBand.
		 */
		public float m_x;
		public float m_y;
		public int m_state = 0; // 0 = band off 1 = band on
		private float m_freq;
		public float m_gain = 0;
		public float m_Q = 1;
		public EQType m_eqType = EQType.BT_BELL;
		public boolean m_touched = false;
		public int m_id;

		public EQBand(int id) {
			m_id = id;
			setFreq(DefaultFrequency()); // 0 would map to -infinity on the log scale
		}

		/**
		 * Spaces the bands evenly on the log axis at (id+1)/11 of the range, leaving a gap at both
		 * ends. Example with 76 to 14000 Hz: band 0 sits near 122 Hz and band 9 near 8700 Hz.
		 */
		private float DefaultFrequency() {
			return (float) Math.exp((log_max_freq - log_min_freq) * (m_id+1)
					/ (BANDS_NUM + 1) + log_min_freq);
		}

		private float DefaultQ() {
			return 2;
		}

		private float DefaultGain() {
			return 0;
		}

		private EQType DefaultType() {
			return EQType.BT_BELL;
		}

		/**
		 * Off bands send neutral defaults (bell, 0 dB, Q 2, default frequency) with state 0, so
		 * their stored values do not shape the curve; on bands send their own values. Skipped in
		 * edit mode, where the library was not loaded.
		 */
		public void UpdateGraph() {
			if (isInEditMode()) {
				return;
			}
			if( m_state == 0 ) {
				MaxxAudioEQGraph.GraphSetEQFreq(m_id, DefaultFrequency());
				MaxxAudioEQGraph.GraphSetEQGain(m_id, DefaultGain());
				MaxxAudioEQGraph.GraphSetEQType(m_id, DefaultType().value());
				MaxxAudioEQGraph.GraphSetEQQ(m_id, DefaultQ());
				MaxxAudioEQGraph.GraphSetEQState(m_id, 0);
			} else {
				MaxxAudioEQGraph.GraphSetEQFreq(m_id, getFreq());
				MaxxAudioEQGraph.GraphSetEQGain(m_id, m_gain);
				MaxxAudioEQGraph.GraphSetEQType(m_id, m_eqType.value());
				MaxxAudioEQGraph.GraphSetEQQ(m_id, m_Q);
				MaxxAudioEQGraph.GraphSetEQState(m_id, m_state);
			}
		}

		public float getFreq() {
			// An off band reports its default frequency while its stored one is kept and shown
			// once it is switched on; a stored 0 also falls back to the default.
			return m_state != 0 && m_freq != 0 ? m_freq : DefaultFrequency();
		}

		public void setFreq(float freq) {
			m_freq = freq;
		}
	}

	/**
	 * The numbers are the type codes given to the native graph and accepted by SetBandParam.
	 */
	public enum EQType {
		BT_BELL(0), BT_LOW_SHELF(1), BT_HIGH_SHELF(2), BT_LOW_PASS(3), BT_HIGH_PASS(
				4);
		private int m_value;

		private EQType(int value) {
			m_value = value;
		}

		public int value() {
			return m_value;
		}

		public static EQType fromInt(int value) {
			EQType ret;
			// Values outside 0 to 4 are logged and fall through to BT_BELL.
			switch (value) {
			default:
				MaxxLogger.Error("EQType fromInt invalid value " + value);
			case 0:
				ret = EQType.BT_BELL;
				break;
			case 1:
				ret = EQType.BT_LOW_SHELF;
				break;
			case 2:
				ret = EQType.BT_HIGH_SHELF;
				break;
			case 3:
				ret = EQType.BT_LOW_PASS;
				break;
			case 4:
				ret = EQType.BT_HIGH_PASS;
				break;
			}
			return ret;
		}

	}

	public interface Callback {
		/**
		 * All follows activation or a type or state set with bWriteToAlg, BandGainFreq follows
		 * drags and BandQ follows pinches.
		 */
		public enum BandeChangeType {
			All, BandGainFreq, BandType, BandQ
		}

		public void OnChange(EQBand band, BandeChangeType type);
	}

	/**
	 * The last band serves as low pass and band 0 as high pass; clearing turns them back into
	 * bells, and switching to a pass type zeroes the gain.
	 */
	public void SetLowPass(boolean bWriteToAlg) {
		SetBandParam(BANDS_NUM - 1, KEY_WAVESFX_PARAMETER_EQ_BAND_TYPE,
				EQType.BT_LOW_PASS.value(), bWriteToAlg);
	}

	public void ClearLowPass(boolean bWriteToAlg) {
		SetBandParam(BANDS_NUM - 1, KEY_WAVESFX_PARAMETER_EQ_BAND_TYPE,
				EQType.BT_BELL.value(), bWriteToAlg);
	}

	public void SetHighPass(boolean bWriteToAlg) {
		SetBandParam(0, KEY_WAVESFX_PARAMETER_EQ_BAND_TYPE,
				EQType.BT_HIGH_PASS.value(), bWriteToAlg);
	}

	public void ClearHighPass(boolean bWriteToAlg) {
		SetBandParam(0, KEY_WAVESFX_PARAMETER_EQ_BAND_TYPE,
				EQType.BT_BELL.value(), bWriteToAlg);
	}

	public void SetCallback(Callback in_callback) {
		m_Callback = in_callback;
	}

	/**
	 * Applies a value without notifying the callback.
	 */
	public void SetBandParam(int Band, int key, double val) {
		SetBandParam(Band, key, val, false);
	}

	/**
	 * Bands outside 0 to 9 and unknown keys are ignored, and type and state values are truncated
	 * to int, so 1.9 becomes 1. Type and state always refresh the graph, even when unchanged, but
	 * notify only on a real change with bWriteToAlg. Frequency, gain and Q are stored when they
	 * differ and refresh the graph only for an active band, never notifying.
	 */
	public void SetBandParam(int Band, int key, double val, boolean bWriteToAlg) {
		boolean bIsUpdate = false;

		if ((Band >= 0) && (Band < BANDS_NUM)) {
			switch (key) {
			case KEY_WAVESFX_PARAMETER_EQ_BAND_TYPE:
				bIsUpdate = true;
				if (m_bands[Band].m_eqType != EQType.fromInt((int)val)) {
					m_bands[Band].m_eqType = EQType.fromInt((int)val);
					if ( (m_bands[Band].m_eqType == EQType.BT_HIGH_PASS) || (m_bands[Band].m_eqType == EQType.BT_LOW_PASS)) {
						m_bands[Band].m_gain = 0;
					}
					if (m_Callback != null && bWriteToAlg) {
						m_Callback.OnChange(m_bands[Band],
								BandeChangeType.All);
					}
				}
				break;
			case KEY_WAVESFX_PARAMETER_EQ_BAND_FREQ:
				// Compared with getFreq, so on an off band the new value is checked against the
				// default frequency rather than the stored one.
				if (m_bands[Band].getFreq() != (float) val) {
					if( m_bands[Band].m_state > 0 ) { bIsUpdate = true; }
					m_bands[Band].setFreq((float) val);
				}
				break;
			case KEY_WAVESFX_PARAMETER_EQ_BAND_GAIN:
				if (m_bands[Band].m_gain != (float) val) {
					if( m_bands[Band].m_state > 0 ) { bIsUpdate = true; }
					m_bands[Band].m_gain = (float) val;
				}

				break;
			case KEY_WAVESFX_PARAMETER_EQ_BAND_Q:
				if (m_bands[Band].m_Q != (float) val) {
					if( m_bands[Band].m_state > 0 ) { bIsUpdate = true; }
					m_bands[Band].m_Q = (float) val;
				}

				break;
			case KEY_WAVESFX_PARAMETER_EQ_BAND_STATE:
				bIsUpdate = true;
				if (m_bands[Band].m_state != (int)val) {
					m_bands[Band].m_state = (int)val;
					if (m_Callback != null && bWriteToAlg) {
						m_Callback.OnChange(m_bands[Band],
								BandeChangeType.All);
					}
				}
				break;
			default:
				break;
			}
			if (bIsUpdate) {
				m_bands[Band].UpdateGraph();
				invalidate();
			}
		}
	}
}
