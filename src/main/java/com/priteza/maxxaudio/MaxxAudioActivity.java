/*
 * Hosts the main audio-effect screen and keeps its controls in step with an effect service reached
 * through the inherited mMaxxHandle. User actions such as knob turns, preset radio buttons,
 * switches and EQ band edits become parameter, sound-mode or enable calls on the handle, each
 * tagged with the current output and sound mode. Service callbacks flow the other way:
 * OnParametersChanged maps values back onto knobs, switches and the EQ view, and the mode and
 * enable callbacks update buttons and SharedPreferences. A static parameter list is built at class
 * load and registered in onCreate, after the handle is configured and the views are bound.
 * Scrolling between the basic and advanced view moves the preset buttons and fades the open, close
 * and reset buttons.
 */
package com.priteza.maxxaudio;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priteza.maxxclientbase.MaxxHandle;
import com.priteza.maxxclientbase.MaxxServiceClientActivity;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxLogger;

import java.util.Vector;

public class MaxxAudioActivity extends MaxxServiceClientActivity implements MaxxHandle.ServiceConnectListener , NavigationDrawerFragment.NavigationDrawerCallbacks,WavesScrollView.ScrollViewListener, EQView.Callback
{
    /**
     * Preference key for the preset buttons' Y position; onWindowFocusChanged writes it and
     * InitGUI reads it back on the next start, with -1 meaning nothing is stored yet.
     */
    private static final String KEY_PREFERENCE_PRESET_BUTTONS_Y = "value_preset_buttons_y";

    public static final int MAXXEQ_BANDS_PARAMETERS_NUMBER = 10;
    /**
     * Both paddings are given in dp and turned into pixels at the end of InitGUI by multiplying by
     * the display density.
     */
    public static final int PRESET_BUTTONS_PADDING_TOP_IN_DP = 7;
    public static final int PRESET_BUTTONS_PADDING_BOTTOM_IN_DP = 4;
    private static final String mServiceName = "com.priteza.maxxservice.MaxxService";
    private static final int MESSAGE_ENABLE_RESET_BUTTON = 1;
    /**
     * Delay in milliseconds before the reset button becomes clickable again after a press.
     */
    private static final int MESSAGE_DELAY_SHORT_PERIOD = 800;
    /**
     * Parameter ids this screen registers for updates; the static block fills it at class load, so
     * it is ready before onCreate calls RegisterParameters.
     */
    private static int[] sGUIParameters;
    private NavigationDrawerFragment m_NavigationDrawerFragment;
    private DrawerLayout m_DrawerLayout;
    private WavesScrollView m_ScrollView;
    private ViewGroup m_Container;
    private ImageButton m_OpenAdvancedViewButton;
    private ImageButton m_CloseAdvancedViewButton;
    private ImageButton m_ResetButton;
    private CircularSeekBar m_MaxxBassKnob;
    private CircularSeekBar m_MaxxTrebleKnob;
    private CircularSeekBar m_MaxxDialogKnob;
    private RadioButton m_MusicButton;
    private RadioButton m_MoviesButton;
    private RadioButton m_GamingButton;
    private Switch m_EffectEnableSwitch;
    private Switch m_MaxxVolumeSwitch;
    private TextView m_MaxxVolumeTextView;
    private TextView m_MaxxVolumeTranslationTextView;
    private RelativeLayout m_ScrollViewLayout;
    private EQView m_EQView;
    private View m_SlideBlocker;
    private View m_SlideBlocker2;
    /**
     * Y offset, relative to the scroll view, that centers the preset buttons vertically in the
     * container; set in onWindowFocusChanged and used as the starting point of the scroll
     * animation.
     */
    private int m_ScreenCenterVertical;
    /**
     * Last scroll Y reported to onScrollChanged, so that a focus change while scrolled can put the
     * preset buttons back at the same spot.
     */
    private int m_ScrolledY = 0;
    private ViewGroup m_PresetButtons;
    private int m_PresetButtonsPaddingTop = 0;
    private int m_PresetButtonsPaddingBottom = 0;
    /**
     * True while moving from the basic toward the advanced view; onScrollChanged sets it to true
     * at ratio 0 and to false at ratio 1, and it decides the sign of the animation's end target.
     */
    private boolean m_IsScrollingDown = true;
    private Drawable m_ScrollViewBGDrawable;
    /**
     * Cached height of the area below the top bar; the layout work in onWindowFocusChanged reruns
     * only when this value changes.
     */
    private int m_AnimationAreaHeight = 0;
    private View m_ProgrammableMargin;
    private View.OnTouchListener m_SlideBlockerTouchListener;

    private SharedPreferences m_SharedPreferences;
    private EqViewLayout mParagraphicEQLayout;
    /**
     * Turns the reset button clickable again when the delayed MESSAGE_ENABLE_RESET_BUTTON, posted
     * from OnClick, arrives; any other message id is only logged.
     */
    private Handler m_ResetButtonEnableHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_ENABLE_RESET_BUTTON:
                    m_ResetButton.setClickable(true);
                    break;

                default:
                    MaxxLogger.Error("wrong message " + msg.what);
                    break;
            }
        }
    };

    /**
     * Shared by all three knobs. It acts only on changes with fromUser set, so progress set from
     * code is not sent back to the service. An id other than the three knobs leaves parameter at
     * -1, and nothing is sent.
     */
    private CircularSeekBar.OnSeekChangeListener m_SeekBarChangeListener = new CircularSeekBar.OnSeekChangeListener()
    {

        @Override
        public void onProgressChange(CircularSeekBar seekBar, int newProgress, boolean fromUser)
        {
            MaxxLogger.Debug("onProgressChange, fromUser = " + fromUser);
            if (fromUser)
            {
                int parameter = -1;
                double d = seekBar.getProgress();

                switch (seekBar.getId())
                {
                    case R.id.maxxbass_knob:
                        parameter = MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT;

                        break;

                    case R.id.maxxtreble_knob:
                        parameter = MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT;

                        break;

                    case R.id.maxxdialog_knob:
                        parameter = MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER;

                        break;

                    default:
                        break;
                }

                if (-1 != parameter)
                {
                    // The 0..100 knob progress is converted to the parameter's own range before it
                    // is sent, together with the current output and sound mode.
                    mMaxxHandle.PresetSetParameter(false,
                            parameter,
                            MappingParameterFromProgressToValue(parameter, newProgress),
                            GetOutputMode(),
                            GetSoundMode());
                }
            }
        }
    };

    /**
     * Maps a knob progress of 0..100 linearly onto the parameter's [min, max] range. For example,
     * with a range of 0 to 10, progress 50 gives 50 * 10 / 100 + 0 = 5.
     */
    private double MappingParameterFromProgressToValue(int nParameter, int nProgress)
    {
        double dMin,dMax;
        double dValue;
        switch (nParameter)
        {
            case MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT:
                dMin = MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT_MIN;
                dMax = MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT_MAX;
                break;
            case MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT:
                dMin = MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT_MIN;
                dMax = MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT_MAX;
                break;
            case MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER:
                dMin = MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER_MIN;
                dMax = MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER_MAX;
                break;
            case MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT:
                dMin = MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT_MIN;
                dMax = MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT_MAX;
                break;
            default:
            {
                //For switches and other non mapped parameters , it is enough to cast the int progress to double.
                dValue = nProgress ;
                return dValue;
            }

        }
        // Since dMax - dMin is a double, the division by 100 is floating point; progress outside
        // 0..100 is clamped to the range by the checks below.
        dValue = nProgress * (dMax-dMin) /100 + dMin;
        if (dValue < dMin)
        {
            dValue = dMin;
        }
        else if (dValue > dMax)
        {
            dValue = dMax;
        }
        return dValue;
    }

    static
    {
        InitGUIParameters();
    }

    /**
     * Builds the list of global flags and effect values, then five fields for each of the 10 EQ
     * bands, which gives 7 + 10 * 5 = 57 ids. The Vector's 128 is only an initial capacity.
     */
    private static void InitGUIParameters()
    {
        Vector<Integer> GUIParameters = new Vector<Integer>(128);

        GUIParameters.add(MaxxDefines.ALG_MAAP_IVOLUME_ACTIVE);
        GUIParameters.add(MaxxDefines.ALG_MAAP_MAXX_HF_ACTIVE);
        GUIParameters.add(MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT);
        GUIParameters.add(MaxxDefines.ALG_MAAP_MAXX_BASS_ACTIVE);
        GUIParameters.add(MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT);
        GUIParameters.add(MaxxDefines.ALG_MAAP_CENTER_ACTIVE);
        GUIParameters.add(MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER);

        // Band ids come from getPEQ2Index, while OnChange builds the ids it sends with
        // MaxxDefines.calculatePeq2ParameterIndex; the two have to agree for band updates to come
        // back to the EQ view.
        for (int i = 0; i < MAXXEQ_BANDS_PARAMETERS_NUMBER; i++)
        {
            GUIParameters.add(getPEQ2Index(i, MaxxDefines.ALG_EQ2_BP_ACTIVE));
            GUIParameters.add(getPEQ2Index(i, MaxxDefines.ALG_EQ2_BP_TYPE));
            GUIParameters.add(getPEQ2Index(i, MaxxDefines.ALG_EQ2_BP_Q));
            GUIParameters.add(getPEQ2Index(i, MaxxDefines.ALG_EQ2_BP_FREQ));
            GUIParameters.add(getPEQ2Index(i, MaxxDefines.ALG_EQ2_BP_GAIN));
        }

        sGUIParameters = new int[GUIParameters.size()];

        for (int i = 0; i < GUIParameters.size(); i++)
        {
            sGUIParameters[i] = GUIParameters.get(i);
        }
    }

    /**
     * Order matters here. The handle gets its algorithm type, service name and listeners first,
     * the preferences are opened before InitGUI because InitGUI reads and writes them, and the
     * parameters are registered only after the views they update exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mMaxxHandle.SetAlgType("MaxxMobile2");
        mMaxxHandle.SetServiceName(mServiceName);
        mMaxxHandle.SetServiceConnectListener(this);
        mMaxxHandle.SetMessageListener(this);

        m_SharedPreferences = getPreferences(Context.MODE_PRIVATE);


        InitGUI();

        RegisterParameters();
    }

    @Override
	protected void onResume() {
    	super.onResume();
	}

    @Override
	protected void onPause()
    {
    	// The current preset is saved through the handle each time the activity leaves the
    	// foreground, before the base class pauses.
    	mMaxxHandle.SavePreset(false);

    	super.onPause();
	}
    /**
     * Scales only the height and keeps the width. The drawable has to be a BitmapDrawable, or the
     * cast throws a ClassCastException.
     */
    private Drawable resizeScrollViewBackgroundDrawable(Drawable image, int dstHeight)
    {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, b.getWidth(), dstHeight, false);

        return new BitmapDrawable(getResources(), bitmapResized);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Layout sizes are only reliable once the window has focus, so the preset buttons are
        // placed and the heights are computed here rather than in onCreate.
        if (hasFocus)
        {
            if (m_ScrollView.getScrolledRatioY() == 0.0)
            {
                int screenHeight = m_Container.getHeight();
                // Example: a container 1000 px high, a scroll view at Y 100 and buttons 80 px high
                // give 500 - 100 - 40 = 360. With a 14 px top padding the buttons go to Y 374,
                // which is also stored for the next start.
                m_ScreenCenterVertical = screenHeight / 2 - (int) m_ScrollView.getY() - m_PresetButtons.getHeight() / 2;

                int presetButtonsY = m_ScreenCenterVertical + m_PresetButtonsPaddingTop;

                m_PresetButtons.setY(presetButtonsY);

                m_SharedPreferences.edit()
                                   .putInt(KEY_PREFERENCE_PRESET_BUTTONS_Y, presetButtonsY)
                                   .apply();
            }
            else
            {
                // When the view is already scrolled, the buttons are placed at the last reported
                // scroll Y plus the top padding instead.
                m_PresetButtons.setY(m_ScrolledY + m_PresetButtonsPaddingTop);
            }

            // InitGUI hides the buttons when no stored Y exists, so they appear only once they
            // have a real position.
            m_PresetButtons.setVisibility(View.VISIBLE);

            int animationAreaHeight = m_ScrollView.getHeight() - findViewById(R.id.top_bar).getHeight();

            if (m_AnimationAreaHeight != animationAreaHeight)
            {
                // The margin fills the animation area except for the close button's height.
                m_ProgrammableMargin.getLayoutParams().height = animationAreaHeight
                                                              - m_CloseAdvancedViewButton.getHeight();
                m_ProgrammableMargin.requestLayout();

                int maxxvolumeBarHeight = findViewById(R.id.maxx_volume_bar).getHeight();
                int knobGroupHeight = findViewById(R.id.knob_group).getHeight();
                int presetButtonHeight = m_PresetButtons.getHeight()
                                       + m_PresetButtonsPaddingTop
                                       + m_PresetButtonsPaddingBottom;
                // The background spans both views. Example: an area of 900, buttons 80 + 14 + 8 =
                // 102 and a close button of 60 give 1800 - 102 - 60 = 1638 px of bitmap height.
                int scrollViewHeight = animationAreaHeight * 2
                                     - presetButtonHeight
                                     - m_CloseAdvancedViewButton.getHeight();

                m_ScrollViewLayout.setBackground(resizeScrollViewBackgroundDrawable(m_ScrollViewBGDrawable, scrollViewHeight));

                int EQViewHeight = animationAreaHeight
                                 - presetButtonHeight
                                 - m_CloseAdvancedViewButton.getHeight()
                                 - maxxvolumeBarHeight
                                 - knobGroupHeight;

                m_AnimationAreaHeight = animationAreaHeight;
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Registers every id in sGUIParameters with mMaxxHandle; OnParametersChanged then maps the
     * reported values onto the matching controls.
     */
    private void RegisterParameters()
    {
        for (int i = 0; i < sGUIParameters.length; i++)
        {
            mMaxxHandle.RegisterParameterUpdate(sGUIParameters[i]);
        }
    }

    // PEQ2 band parameters start at index 40, with 10 parameters per band.
    private static int getPEQ2Index(int nBand, int nParamType)
    {
        // The band index times the per-band step, plus the field type, selects one band field;
        // band runs from 0 to 9 in InitGUIParameters.
        return (MaxxDefines.ALG_MAAP_BAND_MIN + nBand * MaxxDefines.ALG_STEP_PER_BAND + nParamType);
    }

    /**
     * Reverse of MappingParameterFromProgressToValue. With a range of 0 to 10, value 5 gives (5 -
     * 0) * 100 / 10 = 50. The final cast truncates, so 4.99 gives 49.9 and then 49.
     */
    private int MappingParameterFromValueToProgress(int nParameter, double dValue)
    {
        double dMin,dMax;
        switch (nParameter)
        {
            case MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT:
                dMin = MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT_MIN;
                dMax = MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT_MAX;
                break;
            case MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT:
                dMin = MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT_MIN;
                dMax = MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT_MAX;
                break;
            case MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER:
                dMin = MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER_MIN;
                dMax = MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER_MAX;
                break;
            case MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT:
                dMin = MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT_MIN;
                dMax = MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT_MAX;
                break;
            default:
                //For switches and other non mapped parameters , it is enough to cast the double value to int.
                return (int) dValue;

        }
        // An empty range would divide by zero, so the raw value is returned after a warning.
        if (dMax == dMin)
        {
            MaxxLogger.Warning("MappingParameterFromValueToProgress Error");
            return (int) dValue;

        }
        else
        {
            dValue = (dValue - dMin) * 100.0 / (dMax - dMin);
        }

        // Values outside the range are clamped so the knob never gets a progress below 0 or above
        // 100.
        if (dValue < 0)
        {
            dValue = 0;
        }
        else if (dValue > 100.0)
        {
            dValue = 100;
        }
       return (int) dValue;
    }

    /**
     * anParameter and adValue are parallel arrays, and each index pairs one id with its value, so
     * adValue must be at least as long as anParameter. Ids that match no case and are not PEQ2 ids
     * are ignored.
     */
    @Override
    public void OnParametersChanged(final int[] anParameter, final double[] adValue, int outputMode, int soundMode, int tag)
    {
        for (int index = 0; index < anParameter.length; index++)
        {
            final int nParameter = anParameter[index];
            final double dValue = adValue[index];

            MaxxLogger.Debug("OnParameterChanged, nParameter = " + nParameter + " , dValue = " + dValue);
            switch (nParameter)
            {
                case MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT:
                {
                    m_MaxxBassKnob.setProgress(MappingParameterFromValueToProgress(nParameter, dValue));
                    break;
                }

                case MaxxDefines.ALG_MAAP_MAXX_BASS_ACTIVE:
                {
                    // Any nonzero value counts as active; the knob is both enabled and marked
                    // activated, so input and look follow the flag together.
                    m_MaxxBassKnob.setEnabled((0.0 != dValue));
                    m_MaxxBassKnob.setActivated((0.0 != dValue));
                    break;
                }

                case MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT:
                {
                    m_MaxxTrebleKnob.setProgress(MappingParameterFromValueToProgress(nParameter, dValue));
                    break;
                }

                case MaxxDefines.ALG_MAAP_MAXX_HF_ACTIVE:
                {
                    m_MaxxTrebleKnob.setEnabled((0.0 != dValue));
                    m_MaxxTrebleKnob.setActivated((0.0 != dValue));
                    break;
                }

                case MaxxDefines.ALG_MAAP_IVOLUME_ACTIVE:
                {
                    // Changing the checked state here fires the switch's listener, which only
                    // recolors the labels; the value is sent to the service only from OnClick, so
                    // it is not sent back.
                    m_MaxxVolumeSwitch.setChecked((0.0 != dValue));
                    break;
                }

                case MaxxDefines.ALG_MAAP_CENTER_ACTIVE:
                {
                    m_MaxxDialogKnob.setEnabled((0.0 != dValue));
                    m_MaxxDialogKnob.setActivated((0.0 != dValue));
                    break;
                }

                case MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER:
                {
                    m_MaxxDialogKnob.setProgress(MappingParameterFromValueToProgress(nParameter, dValue));
                    break;
                }

                default:
                {
                    if (MaxxDefines.isPeq2Parameter(nParameter))
                    {
                        int nBandIndex = MaxxDefines.getPeq2BandIndex(nParameter);
                        int nPEQ2Parameter =  MaxxDefines.getPeq2BandParameter(nParameter);
                        // The id is split into a band index and a band field so the EQ view can
                        // update that single field.
                        m_EQView.SetBandParam(nBandIndex, nPEQ2Parameter, dValue);

                    }
                    break;
                }


            }
        }
    }

    /**
     * Mirrors the service's enable state into the switch and the preferences, and InitGUI reads it
     * back at the next start.
     */
    @Override
    public void OnEnableChanged(boolean isEnabled)
    {
        m_EffectEnableSwitch.setChecked(isEnabled);

        m_SharedPreferences.edit().putBoolean("value_is_enabled", isEnabled).apply();
    }

    @Override
    public void OnOutputModeChanged(int nOutputMode)
    {
        MaxxLogger.Debug("OnOutputModeChanged  nOutputMode" + nOutputMode );
        // The new mode is stored before the send below, which reads it back through
        // GetOutputMode().
        SetOutputMode(nOutputMode);

        // The EQ is switched on (ALG_MAAP_IPEQ_2_ACTIVE) each time the output mode changes.
        mMaxxHandle.PresetSetParameter(false,MaxxDefines.ALG_MAAP_IPEQ_2_ACTIVE,MaxxDefines.ALG_PARAMETER_IS_ACTIVE,GetOutputMode(), GetSoundMode());

    }

    @Override
    public void OnSoundModeChanged(int nSoundMode)
    {
        MaxxLogger.Debug("OnSoundModeChanged nSoundMode = " + nSoundMode);

        // The mode is stored even when it matches no button; InitGUI also calls this method to
        // restore the saved mode, which writes the same value back.
        SetSoundMode(nSoundMode);

        // Modes other than music, movie and gaming are still stored, but no radio button is checked.
        switch (nSoundMode)
        {
            case MaxxDefines.SOUNDMODE_MUSIC:
            {
                m_MusicButton.setChecked(true);

                break;
            }

            case MaxxDefines.SOUNDMODE_MOVIE:
            {
                m_MoviesButton.setChecked(true);

                break;
            }

            case MaxxDefines.SOUNDMODE_GAMING:
            {
                m_GamingButton.setChecked(true);

                break;
            }

            default:
                break;
        }

        m_SharedPreferences.edit().putInt("value_sound_mode", nSoundMode).apply();
    }

    @Override
    public void OnServiceConnected()
    {
        MaxxLogger.Debug("OnServiceConnected");
    }

    /**
     * Binds all views and listeners and restores saved state. It runs from onCreate before any
     * service callback, and the window-focus and scroll callbacks later depend on the fields set
     * here.
     */
    private void InitGUI()
    {
        setContentView(R.layout.activity_main);

        m_ProgrammableMargin = findViewById(R.id.programmable_margin);
        m_ScrollViewBGDrawable = getResources().getDrawable(R.drawable.full_gradient_background);
        m_ScrollViewLayout = (RelativeLayout)findViewById(R.id.scroll_view_layout);
        m_DrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        m_PresetButtons = (ViewGroup)findViewById(R.id.preset_buttons);
        // The three radio buttons are looked up before the OnSoundModeChanged call below, because
        // that call checks one of them.
        m_MusicButton = (RadioButton)findViewById(R.id.music_preset_button);
        m_MoviesButton = (RadioButton)findViewById(R.id.movies_preset_button);
        m_GamingButton = (RadioButton)findViewById(R.id.gaming_preset_button);

        // Restores the last sound mode stored in the preferences
        OnSoundModeChanged(m_SharedPreferences.getInt("value_sound_mode", MaxxDefines.SOUNDMODE_DEFAULT));

        m_ScrollView = (WavesScrollView)findViewById(R.id.scroll_view);
        m_Container = (ViewGroup)findViewById(R.id.container);
        m_OpenAdvancedViewButton = (ImageButton)findViewById(R.id.open_advanced_view_button);
        m_CloseAdvancedViewButton = (ImageButton)findViewById(R.id.close_advanced_view_button);
        m_ResetButton = (ImageButton)findViewById(R.id.reset_button);
        // The reset button stays hidden until the user scrolls into the advanced view;
        // onScrollChanged shows and hides it.
        m_ResetButton.setVisibility(View.GONE);
        m_EQView = (EQView)findViewById(R.id.EQView);
        m_EQView.SetCallback(this);
        mParagraphicEQLayout = (EqViewLayout)findViewById(R.id.paragraphic_eq_layout);
        mParagraphicEQLayout.setVisibility(View.VISIBLE);

        m_EffectEnableSwitch = (Switch)findViewById(R.id.effect_enable_switch);
        // With no stored value, the effect switch starts checked.
        m_EffectEnableSwitch.setChecked(m_SharedPreferences.getBoolean("value_is_enabled", true));

        m_MaxxVolumeSwitch = (Switch)findViewById(R.id.maxxvolume_switch);
        m_MaxxVolumeTextView = (TextView)findViewById(R.id.maxxvolume_text);
        m_MaxxVolumeTranslationTextView = (TextView)findViewById(R.id.maxxvolume_translation);

        // The labels start in the off colors; the listener below switches them between the on
        // color and the off color list as the switch changes.
        ColorStateList colors = getResources().getColorStateList(R.color.module_name_off);

        m_MaxxVolumeTextView.setTextColor(colors);
        m_MaxxVolumeTranslationTextView.setTextColor(colors);
        m_MaxxVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    int color = getResources().getColor(R.color.module_name_on);

                    m_MaxxVolumeTextView.setTextColor(color);
                    m_MaxxVolumeTranslationTextView.setTextColor(color);
                }
                else
                {
                    ColorStateList colors = getResources().getColorStateList(R.color.module_name_off);

                    m_MaxxVolumeTextView.setTextColor(colors);
                    m_MaxxVolumeTranslationTextView.setTextColor(colors);
                }
            }
        });

        // All three knobs share m_SeekBarChangeListener, which tells them apart by view id.
        m_MaxxBassKnob = (CircularSeekBar)findViewById(R.id.maxxbass_knob);
        m_MaxxBassKnob.setSeekBarChangeListener(m_SeekBarChangeListener);
        m_MaxxTrebleKnob = (CircularSeekBar)findViewById(R.id.maxxtreble_knob);
        m_MaxxTrebleKnob.setSeekBarChangeListener(m_SeekBarChangeListener);
        m_MaxxDialogKnob = (CircularSeekBar)findViewById(R.id.maxxdialog_knob);
        m_MaxxDialogKnob.setSeekBarChangeListener(m_SeekBarChangeListener);
        m_ScrollView.setScrollViewListener(this);
        m_ScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        m_ScrollView.fling(0);

        m_NavigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);
        m_NavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));

        m_SlideBlocker = findViewById(R.id.slide_blocker);
        m_SlideBlocker2 = findViewById(R.id.slide_blocker2);

        // On touch down, the parent and its ancestors are asked not to intercept the gesture until
        // it ends or is cancelled, so a drag that starts on a blocker view is not taken over by
        // them.
        m_SlideBlockerTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    default:
                        break;
                }

                // The touch is not consumed, so the view still handles it as usual.
                return false;
            }
        };

        m_SlideBlocker.setOnTouchListener(m_SlideBlockerTouchListener);
        m_SlideBlocker2.setOnTouchListener(m_SlideBlockerTouchListener);

        // -1 is the sentinel for no stored position; in that case the buttons stay invisible until
        // onWindowFocusChanged places them.
        int oldPresetButtonsY = m_SharedPreferences.getInt(KEY_PREFERENCE_PRESET_BUTTONS_Y, -1);

        if (-1 != oldPresetButtonsY)
        {
            m_PresetButtons.setY(oldPresetButtonsY);
        }
        else
        {
            m_PresetButtons.setVisibility(View.INVISIBLE);
        }

        float scale = getResources().getDisplayMetrics().density;
        // Example: at density 3 the paddings are 21 px and 12 px; the casts truncate any fraction.
        m_PresetButtonsPaddingTop = (int)(PRESET_BUTTONS_PADDING_TOP_IN_DP * scale);
        m_PresetButtonsPaddingBottom = (int)(PRESET_BUTTONS_PADDING_BOTTOM_IN_DP * scale);
    }

    /**
     * Every drawer position opens the About dialog; the position is not used.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        FragmentManager fragmentManager = getFragmentManager();
        AboutFragment aboutFragment = new AboutFragment();
        aboutFragment.show(fragmentManager, "about_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the preset buttons from the screen center toward the top as the scroll ratio goes from
     * 0 to 1, with the 0 and 1 checks below treating those values as the ends of the scroll.
     */
    @Override
    public void onScrollChanged(WavesScrollView scrollView, int x, int y, int oldx, int oldy)
    {
        m_ScrolledY = y;
        double scrolledRatio = m_ScrollView.getScrolledRatioY();
        int positiveDeltaPosition =  m_ScreenCenterVertical + m_PresetButtonsPaddingTop;
        int negativeDeltaPosition = (!m_IsScrollingDown) ? (m_PresetButtonsPaddingTop) : (-m_PresetButtonsPaddingTop);
        // Interpolates from the center position to the end target along ratio^1.4. Example: center
        // 360, padding 14, scrolling down, ratio 0.5: 0.5^1.4 is about 0.379, so 374 - 388 * 0.379
        // is about 227. At ratio 1 both signs give an absolute value of 14, so the end point is
        // the same in either direction.
        double unsignedDelta = positiveDeltaPosition + (negativeDeltaPosition - positiveDeltaPosition) * Math.pow(scrolledRatio, 1.4);
        int newPresetButtonsPosition = (int)(y + Math.abs(unsignedDelta));

        m_PresetButtons.setY(newPresetButtonsPosition);

        // At the top, the direction is reset to downward, and the close and reset buttons are
        // hidden.
        if (0 == scrolledRatio)
        {
            m_IsScrollingDown = true;
            m_CloseAdvancedViewButton.setVisibility(View.GONE);
            m_ResetButton.setVisibility(View.GONE);
        }
        else
        {
            if (1 == scrolledRatio)
            {
                m_IsScrollingDown = false;
            }

            // The open button fades out as the close and reset buttons fade in, with their opacity
            // equal to the scroll ratio.
            m_OpenAdvancedViewButton.setAlpha((float)(1.0 - scrolledRatio));
            m_CloseAdvancedViewButton.setVisibility(View.VISIBLE);
            m_CloseAdvancedViewButton.setAlpha((float)m_ScrollView.getScrolledRatioY());
            m_ResetButton.setVisibility(View.VISIBLE);
            m_ResetButton.setAlpha((float)m_ScrollView.getScrolledRatioY());
        }
    }


    /**
     * Dispatches clicks by view id; several cases fall through on purpose and are noted where they
     * occur.
     */
    public void OnClick(View view)
    {
        switch (view.getId())
        {
            case R.id.menu_entry:
            {
                m_DrawerLayout.openDrawer(Gravity.START);

                break;
            }

            case R.id.effect_enable_switch:
            {
                boolean isEnabled = m_EffectEnableSwitch.isChecked();

                m_SharedPreferences.edit().putBoolean("value_is_enabled", isEnabled).apply();
                // Saves the switch state locally first, then tells the service.
                mMaxxHandle.SetEnabled(false,m_EffectEnableSwitch.isChecked());
                break;
            }

            case R.id.music_preset_button:
            {
                // The mode is stored locally before it is sent to the service, so later parameter
                // sends use the new mode.
                SetSoundMode(MaxxDefines.SOUNDMODE_MUSIC);
                mMaxxHandle.SetSoundMode(false,MaxxDefines.SOUNDMODE_MUSIC);

                break;
            }

            case R.id.movies_preset_button:
            {
                SetSoundMode(MaxxDefines.SOUNDMODE_MOVIE);
                mMaxxHandle.SetSoundMode(false,MaxxDefines.SOUNDMODE_MOVIE);

                break;
            }

            case R.id.gaming_preset_button:
            {
                SetSoundMode(MaxxDefines.SOUNDMODE_GAMING);
                mMaxxHandle.SetSoundMode(false,MaxxDefines.SOUNDMODE_GAMING);
                break;
            }

            case R.id.reset_button:
            {
                // The reset button spins once and stays unclickable for 800 ms, which keeps
                // repeated taps from sending several clear requests in a row.
                m_ResetButton.animate().rotationBy(-360).setDuration(1000);
                m_ResetButton.setClickable(false);
                m_ResetButtonEnableHandler.sendEmptyMessageDelayed(MESSAGE_ENABLE_RESET_BUTTON, MESSAGE_DELAY_SHORT_PERIOD);

                // Clears the GUI parameters for the current output and sound mode on the service
                // side.
                mMaxxHandle.PresetClearGuiParameters(false, GetOutputMode(), GetSoundMode());

                break;
            }

            // The empty block has no break, so the extension id falls into the close case and also
            // scrolls back up.
            case R.id.close_advanced_view_button_extention:
            {
            }

            case R.id.close_advanced_view_button:
            {
                m_ScrollView.smoothFullScroll(View.FOCUS_UP);

                break;
            }

            case R.id.open_advanced_view_button:
            {
                m_ScrollView.smoothFullScroll(View.FOCUS_DOWN);

                break;
            }

            // This case has no break on purpose. After the toggle it falls through, so the
            // switch's new state is sent as ALG_MAAP_IVOLUME_ACTIVE.
            case R.id.maxxvolume_button:
            {
                m_MaxxVolumeSwitch.toggle();
            }

            case R.id.maxxvolume_switch:
            {
                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.ALG_MAAP_IVOLUME_ACTIVE,
                        m_MaxxVolumeSwitch.isChecked() ? MaxxDefines.ALG_PARAMETER_IS_ACTIVE : MaxxDefines.ALG_PARAMETER_IS_INACTIVE,
                        GetOutputMode(),
                        GetSoundMode());

                break;
            }
        }
    }

 /**
  * The first gain or frequency change of an untouched band is promoted to All and marks the band
  * as touched. The full band (type, frequency, gain, Q and state) is therefore sent once, and
  * later drags send only frequency and gain.
  */
 @Override
    public void OnChange(EQView.EQBand in_band, EQView.Callback.BandeChangeType in_change)
    {
        if (in_change == EQView.Callback.BandeChangeType.BandGainFreq && ! in_band.m_touched)
        {
            in_change = EQView.Callback.BandeChangeType.All;
            in_band.m_touched = true;
        }

        switch (in_change)
        {
            case All:
            {
                // The EQ is switched on before the band values are sent, in the same way
                // OnOutputModeChanged does.
                mMaxxHandle.PresetSetParameter(false, MaxxDefines.ALG_MAAP_IPEQ_2_ACTIVE, MaxxDefines.ALG_PARAMETER_IS_ACTIVE,GetOutputMode(), GetSoundMode());

                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_TYPE),
                        in_band.m_eqType.value(),
                        GetOutputMode(),
                        GetSoundMode());

                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_FREQ),
                        in_band.getFreq(),
                        GetOutputMode(),
                        GetSoundMode());

                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_GAIN),
                        in_band.m_gain,
                        GetOutputMode(),
                        GetSoundMode());

                mMaxxHandle. PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_Q),
                        in_band.m_Q,
                        GetOutputMode(),
                        GetSoundMode());

                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_ACTIVE),
                        in_band.m_state,
                        GetOutputMode(),
                        GetSoundMode());
                break;
            }
            case BandGainFreq:
            {
                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_FREQ),
                        in_band.getFreq(),


                        GetOutputMode(),
                        GetSoundMode());

                mMaxxHandle.PresetSetParameter(false,
                                               MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_GAIN),
                                               in_band.m_gain,
                                               GetOutputMode(),
                                                GetSoundMode());

                break;
            }
        case BandType:
            {
                // Type and Q edits each send only their own field for the band.
                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_TYPE),
                        in_band.m_eqType.value(),
                        GetOutputMode(),
                        GetSoundMode());
                break;
            }
        case BandQ:
            {
                mMaxxHandle.PresetSetParameter(false,
                        MaxxDefines.calculatePeq2ParameterIndex(in_band.m_id, MaxxDefines.ALG_EQ2_BP_Q),
                        in_band.m_Q,
                        GetOutputMode(),
                        GetSoundMode());
                break;
            }
        }
    }
}
