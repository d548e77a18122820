package com.priteza.maxxaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MaxxAudioActivityTest
{
    private MaxxAudioActivity start()
    {
        MaxxAudioActivity activity = Robolectric.buildActivity(MaxxAudioActivity.class).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startShowsSoundModeAndEnableStateFromPreferences()
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("MaxxAudioActivity", Context.MODE_PRIVATE)
                .edit().putInt("value_sound_mode", 4).putBoolean("value_is_enabled", false).commit();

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
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the next frame: the drawer's slide has run its time
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.START));

        ListView entries = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String text = ((TextView) about.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.endsWith("v 1.0"));
    }

    @Test
    public void bandSetOnRaisesCurveAtItsFrequencyAndOffLeavesItFlat()
    {
        EQView eq = (EQView) start().findViewById(R.id.EQView);
        // bin 100 of 200 on the log axis from 76 to 14000 Hz
        float frequency = (float) Math.exp((Math.log(76) + Math.log(14000)) / 2);

        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_FREQ, frequency);
        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_GAIN, 6);
        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_STATE, 1);
        // +6 dB of +-15 dB on 0 to 1024
        assertEquals(512 + 6 * 512 / 15, MaxxAudioEQGraph.GetEQY(100), 1);
        assertTrue(MaxxAudioEQGraph.GetEQY(20) < MaxxAudioEQGraph.GetEQY(100));

        eq.SetBandParam(3, EQView.KEY_WAVESFX_PARAMETER_EQ_BAND_STATE, 0);
        assertEquals(512, MaxxAudioEQGraph.GetEQY(100));
    }
}
