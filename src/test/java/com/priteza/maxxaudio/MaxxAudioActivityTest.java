/*
 * Robolectric tests drive MaxxAudioActivity, either alone or bound to an in-process MaxxService
 * that is installed before start. They check that the screen shows stored preferences and service
 * values, and that its switches, knobs, preset buttons, equalizer, advanced view and reset send
 * the expected parameter values back. Service answers and UI work are posted to the main looper,
 * so actions are followed by idling that looper before assertions. Touches are built as raw
 * MotionEvents, so knob and equalizer gestures go through the views' own touch handling.
 */
package com.priteza.maxxaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priteza.maxxclientbase.MaxxHandle;
import com.priteza.maxxservice.MaxxService;
import com.priteza.maxxutil.MaxxDefines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MaxxAudioActivityTest
{
    /**
     * OM and SM are the output mode and sound mode under which the activity's changes land in
     * these tests, unless a test names another sound mode.
     */
    private static final int OM = MaxxDefines.OUTPUTMODE_SPEAKER;
    private static final int SM = MaxxDefines.SOUNDMODE_MUSIC;

    /**
     * Assigned only by tests that install the service; it stays null in the others.
     */
    private MaxxService mService;
    /**
     * Kept so a test can drive later lifecycle steps such as pause and resume.
     */
    private ActivityController<MaxxAudioActivity> mController;

    private MaxxAudioActivity start()
    {
        // setup runs the activity through create, start, post-create and resume, and the activity
        // then gets window focus as it would on a device.
        mController = Robolectric.buildActivity(MaxxAudioActivity.class).setup().windowFocusChanged(true);
        // Runs work that start-up posted, such as connection answers, before any assertion looks
        // at the screen.
        ShadowLooper.idleMainLooper();
        return mController.get();
    }

    private MaxxAudioActivity startWithService()
    {
        // Installed before the activity starts, so the connection made during start reaches this
        // service instance.
        mService = MaxxService.Install(RuntimeEnvironment.getApplication());
        return start();
    }

    private SharedPreferences preferences()
    {
        // Same name and mode as the activity's own preferences, so values written here are the
        // ones it reads on start, and its saves show up here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MaxxAudioActivity", Context.MODE_PRIVATE);
    }

    private static void click(MaxxAudioActivity activity, int id)
    {
        activity.findViewById(id).performClick();
        // A click's effects reach the service and screen through posted messages, so the looper is
        // idled before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** xy holds x and y of each finger */
    private static void touch(View view, int action, float... xy)
    {
        // Each x, y pair makes one pointer: four values give two fingers, and a trailing odd value
        // is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, so finger 0 is the first pair.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta or button state, precision 1 and a
        // touchscreen source.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static int eqBin(float frequency)
    {
        // Maps a frequency to one of bins 0 to 199, spaced evenly in log frequency from 76 Hz to
        // 14000 Hz: 76 gives 0, 14000 gives 199, and the geometric middle, about 1031 Hz, gives
        // round(99.5) = 100.
        return (int) Math.round(199 * Math.log(frequency / 76) / Math.log(14000 / 76.0));
    }

    @Test
    public void startShowsSoundModeAndEnableStateFromPreferences()
    {
        // The activity must show stored sound mode 4 as the gaming preset and the stored false as
        // an off switch.
        preferences().edit().putInt("value_sound_mode", 4).putBoolean("value_is_enabled", false).commit();

        MaxxAudioActivity activity = start();

        assertTrue(((RadioButton) activity.findViewById(R.id.gaming_preset_button)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.music_preset_button)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.effect_enable_switch)).isChecked());
    }

    @Test
    public void menuOpensDrawerAndItsEntryShowsAboutBoxWithVersion()
    {
        MaxxAudioActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.menu_entry).performClick();
        // Lets the work posted by the tap run, with the clock moved a second ahead.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the next frame: the drawer's slide has run its time
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.START));

        // The fragment's view is the ListView it builds itself, so the cast holds.
        ListView entries = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Position 0 is the drawer's only entry, the about box.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String text = ((TextView) about.findViewById(R.id.text)).getText().toString();
        // Passing the text as the message makes a failure print what the dialog showed.
        assertTrue(text, text.endsWith("v 1.0"));
    }

    @Test
    public void bandSetOnRaisesCurveAtItsFrequencyAndOffLeavesItFlat()
    {
        EQView eq = (EQView) start().findViewById(R.id.EQView);
        // bin 100 of 200 on the log axis from 76 to 14000 Hz
        float frequency = (float) Math.exp((Math.log(76) + Math.log(14000)) / 2);

        // Band 3 is moved to the middle frequency and given +6 dB before its state switches it on.
        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_FREQ, frequency);
        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_GAIN, 6);
        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_STATE, 1);
        // +6 dB of +-15 dB on 0 to 1024
        assertEquals(512 + 6 * 512 / 15, MaxxAudioEQGraph.GetEQY(100), 1);
        // Bin 20 lies well below the band's frequency, so the curve there is lower than at the
        // band's own bin.
        assertTrue(MaxxAudioEQGraph.GetEQY(20) < MaxxAudioEQGraph.GetEQY(100));

        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_STATE, 0);
        // With the band off, bin 100 is back at exactly 512, the 0 dB line, even though the band
        // still holds +6 dB.
        assertEquals(512, MaxxAudioEQGraph.GetEQY(100));
    }

    @Test
    public void eqViewBuiltInCodeLaysOutWithItsThumbsAndAFlatCurve()
    {
        // Built in code rather than inflated from the layout, so it has no size until the explicit
        // layout call.
        EQView eq = new EQView(start());

        eq.layout(0, 0, 400, 300);
        eq.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));

        // A fresh view leaves the curve flat at 512.
        assertEquals(512, MaxxAudioEQGraph.GetEQY(100));
    }

    @Test
    public void startShowsServiceDataSetAndAnswersOutputMode()
    {
        // The stored mode 4 is gaming, yet the music preset ends up checked, so the service's
        // sound mode wins over the preference.
        preferences().edit().putInt("value_sound_mode", 4).commit();
        mService = MaxxService.Install(RuntimeEnvironment.getApplication());
        // Bass knob parameter 4 is set to 30; 9, 20 and 39 are set to 0, and the assertions below
        // read 9 as treble's active flag and 20 as the MaxxVolume switch.
        mService.SetValue(OM, SM, 4, 30);
        mService.SetValue(OM, SM, 9, 0);
        mService.SetValue(OM, SM, 20, 0);
        mService.SetValue(OM, SM, 39, 0);
        // Band 2's slots 6, 7 and 9 get 1000, 9 and 1; the curve check below reads them as
        // frequency, gain in dB and on state.
        mService.SetValue(OM, SM, MaxxDefines.calculatePeq2ParameterIndex(2, 6), 1000);
        mService.SetValue(OM, SM, MaxxDefines.calculatePeq2ParameterIndex(2, 7), 9);
        mService.SetValue(OM, SM, MaxxDefines.calculatePeq2ParameterIndex(2, 9), 1);

        MaxxAudioActivity activity = start();

        assertEquals(30, ((CircularSeekBar) activity.findViewById(R.id.maxxbass_knob)).getProgress());
        // The dialog knob was not set here and shows 50.
        assertEquals(50, ((CircularSeekBar) activity.findViewById(R.id.maxxdialog_knob)).getProgress());
        assertTrue(activity.findViewById(R.id.maxxbass_knob).isEnabled());
        assertFalse(activity.findViewById(R.id.maxxtreble_knob).isEnabled());
        assertFalse(((Switch) activity.findViewById(R.id.maxxvolume_switch)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.music_preset_button)).isChecked());
        // eqBin(1000) is 98, and 512 + 4608 / 15 is 819 in integer math, which the curve there may
        // miss by up to 2.
        assertEquals(512 + 9 * 512 / 15, MaxxAudioEQGraph.GetEQY(eqBin(1000)), 2);
        // the output mode arrives before the sound mode: 39 goes with the mode the screen held
        assertEquals(1, mService.GetValue(OM, MaxxDefines.SOUNDMODE_GAMING, 39), 0);
    }

    @Test
    public void effectSwitchSetsServiceAndServiceUpdateSetsSwitch()
    {
        MaxxAudioActivity activity = startWithService();
        Switch effects = (Switch) activity.findViewById(R.id.effect_enable_switch);

        // The switch starts on, so one click turns effects off in the service and stores false.
        click(activity, R.id.effect_enable_switch);
        assertFalse(mService.IsEnabled());
        assertFalse(preferences().getBoolean("value_is_enabled", true));

        // A second client on the same service switches effects back on, and the activity's switch
        // and preference must follow without any click.
        MaxxHandle other = new MaxxHandle(RuntimeEnvironment.getApplication());
        other.SetAlgType(MaxxDefines.ALG_TYPE_MAXXMOBILE2);
        other.SetServiceName(MaxxService.ACTION);
        other.connectService();
        // The connection completes on the main looper, so the looper is idled before the second
        // client sends.
        ShadowLooper.idleMainLooper();
        other.SetEnabled(false, true);
        ShadowLooper.idleMainLooper();
        assertTrue(effects.isChecked());
        assertTrue(preferences().getBoolean("value_is_enabled", false));
    }

    @Test
    public void presetButtonSetsSoundModeAndShowsItsValues()
    {
        MaxxAudioActivity activity = startWithService();
        // Set under the movie mode rather than the current one, so the knob can show 80 only after
        // the mode changes.
        mService.SetValue(OM, MaxxDefines.SOUNDMODE_MOVIE, 4, 80);

        click(activity, R.id.movies_preset_button);

        assertEquals(MaxxDefines.SOUNDMODE_MOVIE, mService.GetSoundMode());
        assertEquals(80, ((CircularSeekBar) activity.findViewById(R.id.maxxbass_knob)).getProgress());
        assertEquals(MaxxDefines.SOUNDMODE_MOVIE, preferences().getInt("value_sound_mode", 0));
    }

    @Test
    public void maxxVolumeSwitchAndBarSendParameter20AndColourLabel()
    {
        MaxxAudioActivity activity = startWithService();
        TextView label = (TextView) activity.findViewById(R.id.maxxvolume_text);
        int on = activity.getResources().getColor(R.color.module_name_on);

        click(activity, R.id.maxxvolume_switch);
        // The switch starts on, so the click sends 0 for parameter 20 and greys the label.
        assertEquals(0, mService.GetValue(OM, SM, 20), 0);
        assertEquals(activity.getResources().getColor(R.color.module_name_off), label.getCurrentTextColor());

        // A separate button turns MaxxVolume back on, sending 1 and restoring the label's on
        // colour.
        click(activity, R.id.maxxvolume_button);
        assertEquals(1, mService.GetValue(OM, SM, 20), 0);
        assertEquals(on, label.getCurrentTextColor());
    }

    @Test
    public void knobDragSendsMappedValueUnlessInactive()
    {
        mService = MaxxService.Install(RuntimeEnvironment.getApplication());
        // Parameter 9 at 0 makes the treble knob inactive, so dragging it must change nothing.
        mService.SetValue(OM, SM, 9, 0);
        MaxxAudioActivity activity = start();
        CircularSeekBar bass = (CircularSeekBar) activity.findViewById(R.id.maxxbass_knob);
        CircularSeekBar treble = (CircularSeekBar) activity.findViewById(R.id.maxxtreble_knob);
        // The bass centre is reused for treble, which relies on both knobs having the same size.
        float x = bass.getWidth() / 2, y = bass.getHeight() / 2;

        for (CircularSeekBar knob : new CircularSeekBar[] { bass, treble })
        {
            // 30 degrees right of 12 o'clock
            touch(knob, MotionEvent.ACTION_DOWN, x, y - 20);
            // Radius 20 at 30 degrees: x + 20 sin 30 = x + 10 and y - 20 cos 30 = y - 17.32.
            touch(knob, MotionEvent.ACTION_MOVE, x + 10, y - 17.32f);
            touch(knob, MotionEvent.ACTION_UP, x + 10, y - 17.32f);
        }
        ShadowLooper.idleMainLooper();

        // (30 + 143) / 286 of 0 to 100
        assertEquals(60, bass.getProgress());
        // The service receives the knob's 0 to 100 value unchanged as parameter 4.
        assertEquals(60, mService.GetValue(OM, SM, 4), 0);
        // Treble's progress and parameter 7 both stay at 50, so the inactive knob neither moved
        // nor sent anything.
        assertEquals(50, treble.getProgress());
        assertEquals(50, mService.GetValue(OM, SM, 7), 0);
    }

    @Test
    public void advancedViewOpensAndClosesWithItsButtons()
    {
        MaxxAudioActivity activity = startWithService();
        WavesScrollView scroll = (WavesScrollView) activity.findViewById(R.id.scroll_view);
        View reset = activity.findViewById(R.id.reset_button);
        View close = activity.findViewById(R.id.close_advanced_view_button);

        activity.findViewById(R.id.open_advanced_view_button).performClick();
        // The open scroll runs over time, and a second of clock lets it finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A ratio of 1 means the scroll has run its full length, which is when reset and close are
        // visible.
        assertEquals(1, scroll.getScrolledRatioY(), 0);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Closing scrolls back to the top and hides both buttons again.
        assertEquals(0, scroll.getScrollY());
        assertEquals(View.GONE, reset.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void eqBandDragSendsAllThenFrequencyAndGainAndSpreadSendsQ()
    {
        MaxxAudioActivity activity = startWithService();
        EQView eq = (EQView) activity.findViewById(R.id.EQView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(eq.getWidth(), eq.getHeight(), Bitmap.Config.ARGB_8888));
        // Band 0's parameter numbers: the type slot, then frequency, gain, Q and on state in the
        // next four numbers.
        int type = MaxxDefines.calculatePeq2ParameterIndex(0, 5), freq = type + 1, gain = type + 2, q = type + 3, state = type + 4;
        // The view is drawn before it is touched, as it would be on screen.
        eq.draw(canvas);
        // the screen's band 0 has type 0 and Q 1: changes behind its back show what is sent
        mService.SetValue(OM, SM, type, 2);
        mService.SetValue(OM, SM, q, 3);

        // band 0 sits at 1/11 of the log axis, at 0 dB
        float x = eq.frequencyToX((float) Math.exp((Math.log(76) * 10 + Math.log(14000)) / 11)), y = eq.getHeight() / 2f;
        // Two moves of 15 px right and 10 px up each; the values asserted below come from the end
        // point, x + 30 and y - 20.
        touch(eq, MotionEvent.ACTION_DOWN, x, y);
        touch(eq, MotionEvent.ACTION_MOVE, x + 15, y - 10);
        touch(eq, MotionEvent.ACTION_MOVE, x + 30, y - 20);
        touch(eq, MotionEvent.ACTION_UP, x + 30, y - 20);
        ShadowLooper.idleMainLooper();
        // Type 0 and Q 1 overwrite the 2 and 3 set behind the screen's back, so the first drag
        // sends every slot of the band.
        assertEquals(0, mService.GetValue(OM, SM, type), 0);
        assertEquals(eq.xToFreqency(x + 30), mService.GetValue(OM, SM, freq), 0.01);
        assertEquals(eq.yToGain(y - 20), mService.GetValue(OM, SM, gain), 0.001);
        assertEquals(1, mService.GetValue(OM, SM, q), 0);
        assertEquals(1, mService.GetValue(OM, SM, state), 0);

        // Q is changed again behind the screen's back; a drag that sends only frequency and gain
        // leaves this 3 in place.
        mService.SetValue(OM, SM, q, 3);
        eq.draw(canvas);
        touch(eq, MotionEvent.ACTION_DOWN, x + 30, y - 20);
        // The drag ends back on y, the 0 dB line, so the stored gain is 0.
        touch(eq, MotionEvent.ACTION_MOVE, x + 60, y);
        touch(eq, MotionEvent.ACTION_UP, x + 60, y);
        ShadowLooper.idleMainLooper();
        assertEquals(eq.xToFreqency(x + 60), mService.GetValue(OM, SM, freq), 0.01);
        assertEquals(0, mService.GetValue(OM, SM, gain), 0.001);
        assertEquals(3, mService.GetValue(OM, SM, q), 0);

        // two fingers away from the knobs spread from 100 to 140 px: Q times 1 - 3 * 40 / width
        touch(eq, MotionEvent.ACTION_DOWN, 100, 10);
        // The second finger goes down, with pointer index 1 packed into the action's index bits.
        touch(eq, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 10, 200, 10);
        touch(eq, MotionEvent.ACTION_MOVE, 80, 10, 220, 10);
        ShadowLooper.idleMainLooper();
        // The sent Q is the factor alone, so the screen's own Q is still 1 rather than the 3 the
        // service holds; a 400 px wide view would give 0.7.
        assertEquals(1 - 3 * 40f / eq.getWidth(), mService.GetValue(OM, SM, q), 0.001);
    }

    @Test
    public void resetBringsFactoryValuesBackAndButtonAgainAfter800ms()
    {
        MaxxAudioActivity activity = startWithService();
        mService.SetValue(OM, SM, 4, 90);
        // A parameter the screen does not show, used to prove reset leaves it alone.
        mService.SetValue(OM, SM, 300, 5);
        View reset = activity.findViewById(R.id.reset_button);
        // frames take no time of their own, so the spin does not run the clock past 800 ms
        ShadowChoreographer.setPaused(true);

        click(activity, R.id.reset_button);

        // Reset puts the bass knob and parameter 4 back from 90 to 50.
        assertEquals(50, ((CircularSeekBar) activity.findViewById(R.id.maxxbass_knob)).getProgress());
        assertEquals(50, mService.GetValue(OM, SM, 4), 0);
        // not a GUI parameter
        assertEquals(5, mService.GetValue(OM, SM, 300), 0);
        // The reset button disables itself as soon as it is clicked.
        assertFalse(reset.isClickable());
        // At 799 ms the button is still off, and the one further millisecond turns it back on.
        ShadowLooper.idleMainLooper(799, TimeUnit.MILLISECONDS);
        assertFalse(reset.isClickable());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(reset.isClickable());
    }

    @Test
    public void pauseSavesAndDisconnectsAndResumeConnects()
    {
        MaxxAudioActivity activity = startWithService();
        mService.SetValue(OM, SM, 151, 70);

        // Pausing unbinds the activity, leaving the service with no clients.
        mController.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(0, mService.GetClientCount());
        // setupService creates a new service instance, and it reads 70 for parameter 151, so the
        // pause saved the values to storage.
        assertEquals(70, Robolectric.setupService(MaxxService.class).GetValue(OM, SM, 151), 0);

        mController.resume();
        ShadowLooper.idleMainLooper();
        // Resuming binds again, back to one client.
        assertEquals(1, mService.GetClientCount());
    }
}
