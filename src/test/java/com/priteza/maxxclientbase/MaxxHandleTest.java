/*
 * Tests MaxxHandle against an in-process MaxxService: each test sends requests through the handle
 * and checks what its listeners report back or what the service holds. Before each test, connect
 * installs the service, picks the algorithm type and service action, registers parameters 4 and 7
 * for updates and binds. Listeners store their latest answer in mGot under a name. got idles the
 * main looper so queued answers arrive, then removes and returns that entry, so null means no
 * answer of that kind came.
 */
package com.priteza.maxxclientbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Message;

import com.priteza.maxxservice.MaxxService;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxSenseAppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MaxxHandleTest
{
    private static final int OM = MaxxDefines.OUTPUTMODE_SPEAKER;
    private static final int SM = MaxxDefines.SOUNDMODE_MUSIC;

    private MaxxService mService;
    private MaxxHandle mHandle;
    /** the last answer of each kind */
    private final Map<String, Object> mGot = new HashMap<String, Object>();

    @Before
    public void connect()
    {
        mService = MaxxService.Install(RuntimeEnvironment.getApplication());
        mHandle = new MaxxHandle(RuntimeEnvironment.getApplication());
        // An unknown type turns requests into errors, as the last test shows.
        mHandle.SetAlgType(MaxxDefines.ALG_TYPE_MAXXAUDIO3);
        mHandle.SetServiceName(MaxxService.ACTION);
        // Only these registered parameters appear in the data sets asserted below; 151 is set
        // there but never reported.
        mHandle.RegisterParameterUpdate(4);
        mHandle.RegisterParameterUpdate(7);
        // The connection completes on the main looper, which is idled next.
        assertTrue(mHandle.connectService());
        ShadowLooper.idleMainLooper();
    }

    private Object got(String kind)
    {
        ShadowLooper.idleMainLooper();
        // Removing the entry keeps an older answer from passing a later assertion.
        return mGot.remove(kind);
    }

    private MaxxSenseAppInfo app(String packageName, int soundMode)
    {
        MaxxSenseAppInfo app = new MaxxSenseAppInfo();
        app.setPackageName(packageName);
        // The label is the upper-cased package name, so a listed entry shows whether both label
        // and mode came back.
        app.setLabel(packageName.toUpperCase());
        app.setSoundMode(soundMode);
        return app;
    }

    private List<String> packages()
    {
        List<String> packages = new ArrayList<String>();
        for (MaxxSenseAppInfo app : (ArrayList<MaxxSenseAppInfo>) got("apps"))
        {
            // Each app becomes package:label:mode, for example a:A:4.
            packages.add(app.getPackageName() + ":" + app.getLabel() + ":" + app.getSoundMode());
        }
        return packages;
    }

    @Test
    public void onOffSettingsAreSentToListenersAndAnsweredByGets()
    {
        mHandle.SetEnableStateChangeListener(state -> mGot.put("enabled", state));
        mHandle.SetMaxxSenseEnableChangeListener(state -> mGot.put("maxxsense", state));
        mHandle.SetNotificationBarEnableChangeListener(state -> mGot.put("notification", state));
        mHandle.SetMaxxSenseDefaultSoundModeChangeListener(mode -> mGot.put("default", mode));
        // Returns false, so the message still reaches the built-in listeners.
        mHandle.SetMessageListener(msg -> {
            // Keyed by message type, so each on-off answer is checked on its own.
            mGot.put("message " + msg.what, msg.getData().getBoolean(MaxxDefines.MSG_DATA_STRING_ENABLED));
            return false;
        });

        // The listener hears the new state straight after a set, with no get needed.
        mHandle.SetEnabled(false, false);
        assertEquals(false, got("enabled"));
        mHandle.SetMaxxSenseEnabled(false, true);
        assertEquals(true, got("maxxsense"));
        // After got has removed the last answer, a get reports the stored state again.
        mHandle.GetMaxxSenseEnabled(false);
        assertEquals(true, got("maxxsense"));
        mHandle.SetNotificationBarEnabled(false, true);
        mHandle.SetNotificationBarEnabled(false, false);
        mHandle.GetNotificationBarEnabled(false);
        // Two sets then a get: the get reports false, the later of the two.
        assertEquals(false, got("notification"));
        mHandle.SetMaxxSenseDefaultSoundMode(false, MaxxDefines.SOUNDMODE_GAMING);
        mHandle.GetMaxxSenseDefaultSoundMode(false);
        assertEquals(MaxxDefines.SOUNDMODE_GAMING, got("default"));

        // These four settings are checked through the message listener, by message type.
        mHandle.SetTCPIPEnabled(false, true);
        mHandle.SetRecordingEnabled(false, true);
        mHandle.SetOutputDeviceDetectionState(false, true);
        mHandle.SetOrientationEnabled(false, true);
        ShadowLooper.idleMainLooper();
        // Drops the answers to the sets, so only the gets below count.
        mGot.clear();
        mHandle.GetTCPIPEnabled(false);
        mHandle.GetRecordingEnabled(false);
        mHandle.GetOutputDeviceDetectionState(false);
        mHandle.GetOrientationEnabled(false);
        assertEquals(true, got("message " + MaxxDefines.MSG_TO_GUI_UPDATE_TCPIP_ENABLED));
        assertEquals(true, got("message " + MaxxDefines.MSG_TO_GUI_UPDATE_RECORDING_ENABLED));
        assertEquals(true, got("message " + MaxxDefines.MSG_TO_GUI_UPDATE_OUTPUT_DEVICE_DETECTION_STATE));
        assertEquals(true, got("message " + MaxxDefines.MSG_TO_GUI_UPDATE_ORIENTATION_ENABLED));

        // a message listener that takes a message keeps it from the built-in listeners
        mHandle.SetMessageListener(msg -> true);
        mHandle.SetEnabled(false, true);
        // null, because the enable listener heard nothing once the message listener kept the
        // message.
        assertEquals(null, got("enabled"));
    }

    @Test
    public void parametersAreSetAndClearedAndComeBackInDataSets()
    {
        mHandle.SetParametersChangeListener((parameters, values, outputMode, soundMode, tag) -> {
            mGot.put("parameters", parameters);
            mGot.put("values", values);
        });
        mHandle.SetSoundModeChangeListener(mode -> mGot.put("sound mode", mode));

        // The count argument is the number of entries in the two arrays.
        mHandle.PresetSetParameterArray(false, 2, new int[] { 4, 7 }, new double[] { 10, 20 }, OM, SM);
        // MODE_CURRENT for both modes writes under the handle's current pair, which the service
        // check below shows is OM and SM.
        mHandle.PresetSetParameter(false, 151, 30, MaxxDefines.MODE_CURRENT, MaxxDefines.MODE_CURRENT);
        mHandle.PresetClearParameter(false, 4, OM, SM);
        assertArrayEquals(new int[] { 4, 7 }, (int[]) got("parameters"));
        // Clearing parameter 4 brings it back to 50, while 7 keeps the 20 it was given.
        assertArrayEquals(new double[] { 50, 20 }, (double[]) got("values"), 0);
        assertEquals(30, mService.GetValue(OM, SM, 151), 0);

        // Clearing the GUI parameters resets 4 and 7 to 50 but leaves 151 at 30, so 151 is not one
        // of them.
        mHandle.PresetClearGuiParameters(false, OM, SM);
        assertArrayEquals(new double[] { 50, 50 }, (double[]) got("values"), 0);
        assertEquals(30, mService.GetValue(OM, SM, 151), 0);

        mHandle.PresetSetParameterArray(false, 2, new int[] { 7, 151 }, new double[] { 1, 2 }, OM, SM);
        mHandle.PresetClearParameterArray(false, 1, new int[] { 151 }, OM, SM);
        // Clearing only 151 resets it to 50; the data set shows 4 at 50 and 7 at the 1 just set.
        assertArrayEquals(new double[] { 50, 1 }, (double[]) got("values"), 0);
        assertEquals(50, mService.GetValue(OM, SM, 151), 0);

        mHandle.SetSoundMode(false, MaxxDefines.SOUNDMODE_MOVIE);
        assertEquals(MaxxDefines.SOUNDMODE_MOVIE, got("sound mode"));
        mHandle.ClearAllParameters(false);
        // Clearing all parameters also sets the sound mode back to the default.
        assertEquals(MaxxDefines.SOUNDMODE_DEFAULT, got("sound mode"));
        assertEquals(50, mService.GetValue(OM, SM, 7), 0);

        mHandle.SetSmoothingBegin(false);
        // The smoothing state is read straight from the service, so the looper is idled instead of
        // calling got.
        ShadowLooper.idleMainLooper();
        assertEquals(MaxxDefines.SMOOTHING_MODE_STATE_BEGIN, mService.GetSmoothingState());
        mHandle.SetSmoothingEnd(false);
        ShadowLooper.idleMainLooper();
        assertEquals(MaxxDefines.SMOOTHING_MODE_STATE_END, mService.GetSmoothingState());
    }

    @Test
    public void factoryResetRestoresValuesModesAndSettings()
    {
        mHandle.SetMaxxSenseEnableChangeListener(state -> mGot.put("maxxsense", state));
        mHandle.SetOutputModeChangeListener(mode -> mGot.put("output mode", mode));
        mHandle.SetMaxxSenseEnabled(false, true);
        mHandle.SetOutputMode(false, MaxxDefines.OUTPUTMODE_HEADPHONES);
        assertEquals(MaxxDefines.OUTPUTMODE_HEADPHONES, got("output mode"));
        // Headphones become the current output mode, and parameter 4 is changed under headphones,
        // so the reset has a mode, a setting and a value to undo.
        mHandle.PresetSetParameter(false, 4, 5, MaxxDefines.OUTPUTMODE_HEADPHONES, SM);

        mHandle.ResetFactorySettings(false);
        mHandle.GetMaxxSenseEnabled(false);

        // The reset reports the output mode as back on speaker.
        assertEquals(OM, got("output mode"));
        assertEquals(false, got("maxxsense"));
        assertEquals(50, mService.GetValue(MaxxDefines.OUTPUTMODE_HEADPHONES, SM, 4), 0);
    }

    @Test
    public void tagsAreSetClearedAndReported()
    {
        mHandle.SetTagChangeListener(tag -> mGot.put("tag", tag));
        mHandle.SetSupportedTagUpdateListener(tag -> mGot.put("supported", tag));

        mHandle.SetTag(false, 0b0110, OM, SM);
        assertEquals(0b0110, got("tag"));
        // 0b0110 with 0b0010 cleared is 0b0100, and with 0b1000 set it is 0b1100.
        mHandle.SetTagEx(false, 0b0010, 0b1000, OM, SM);
        assertEquals(0b1100, got("tag"));
        mHandle.GetTag(false);
        assertEquals(0b1100, got("tag"));
        mHandle.GetSupportedTag(false);
        // all MAX_TAG_NUMBER (32) bits
        assertEquals(-1, got("supported"));
    }

    @Test
    public void maxxSenseAppsAreSetListedExportedAndImported()
    {
        mHandle.SetMaxxSenseAppsChangeListener(apps -> mGot.put("apps", apps));
        mHandle.SetCurrentAppChangeListener(app -> mGot.put("current", app));

        mHandle.SetMaxxSenseApp(false, app("a", 2));
        mHandle.SetMaxxSenseApp(false, app("b", 3));
        // Setting a again replaces its entry and moves it after b, so the list keeps one entry per
        // package.
        mHandle.SetMaxxSenseApp(false, app("a", 4));
        assertEquals(List.of("b:B:3", "a:A:4"), packages());
        mHandle.GetMaxxSenseCurrentApp(false);
        // a, the package set last, is reported as current.
        assertEquals("a", ((MaxxSenseAppInfo) got("current")).getPackageName());

        // The export snapshots the two-entry list; c added afterwards makes three, and the import
        // brings back the snapshot.
        mHandle.ExportMaxxSenseDatabase(false);
        mHandle.SetMaxxSenseApp(false, app("c", 2));
        mHandle.GetMaxxSenseApp(false);
        assertEquals(3, packages().size());
        mHandle.ImportMaxxSenseDatabase(false);
        assertEquals(List.of("b:B:3", "a:A:4"), packages());
    }

    @Test
    public void mpsIsSetAndGot()
    {
        mHandle.SetMpsChangeListener(mps -> mGot.put("mps", mps));

        mHandle.SetMps(false, "preset.mps");
        assertEquals("preset.mps", got("mps"));
        mHandle.GetMps(false);
        assertEquals("preset.mps", got("mps"));
    }

    @Test
    public void customOutputModeReachesBluetoothListenerWithDeviceName()
    {
        mHandle.SetBlueToothDeviceUpdateListener((selected, name) -> mGot.put("bluetooth", selected + " " + name));
        mHandle.SetOutputModeChangeListener(mode -> mGot.put("output mode", mode));

        // Bluetooth with custom mode 7 and a device name: the bluetooth listener gets true and the
        // name, and the output mode listener gets 7.
        mHandle.SetCustomOutputMode(false, MaxxDefines.OUTPUTMODE_BLUETOOTH, 7, "Car kit");
        assertEquals("true Car kit", got("bluetooth"));
        assertEquals(7, got("output mode"));

        mHandle.SetOutputMode(false, MaxxDefines.OUTPUTMODE_HEADPHONES);
        // Switching to headphones reports bluetooth as not selected, with an empty name.
        assertEquals("false ", got("bluetooth"));
    }

    @Test
    public void supportedOutputModeNamesAreReported()
    {
        mHandle.SetSupportedOutputModeNamesUpdateListener((count, values, names) -> {
            mGot.put("count", count);
            mGot.put("values", values);
            mGot.put("names", names);
        });

        mHandle.GetSupportedOutputModeNames(false);

        // Six output modes are reported, with bluetooth at index 3 and named Bluetooth.
        assertEquals(6, got("count"));
        assertEquals(MaxxDefines.OUTPUTMODE_BLUETOOTH, ((int[]) got("values"))[3]);
        assertEquals("Bluetooth", ((String[]) got("names"))[3]);
    }

    @Test
    public void disconnectUnbindsAfterTheServiceDied()
    {
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // The first bound connection is the one connect made for the handle.
        ServiceConnection connection = application.getBoundServiceConnections().get(0);

        // Reports the service as gone the way the system does when it dies; the binding itself
        // stays in place.
        connection.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), MaxxService.class));
        mHandle.disconnectService();

        // disconnectService still unbinds after the connection has reported the service gone.
        assertTrue(application.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void unknownAlgTypeIsAnsweredWithErrorAndDoesNothing()
    {
        mHandle.SetErrorListener(error -> mGot.put("error", error));
        // Changing the type after connecting is enough to make the next request fail.
        mHandle.SetAlgType("NoSuchAlg");

        mHandle.PresetSetParameter(false, 4, 10, OM, SM);

        assertTrue(((String) got("error")).contains("NoSuchAlg"));
        // Parameter 4 stays at 50, so the failed request changed nothing in the service.
        assertEquals(50, mService.GetValue(OM, SM, 4), 0);
    }
}
