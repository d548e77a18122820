package com.priteza.maxxservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxSenseAppInfo;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the sound-effects service, another app on the device that can't be had. It speaks
 * MaxxDefines' messages through a Messenger, keeps the modes, the settings and the parameter values
 * of each output mode and sound mode, and answers from them. Install() puts it on the Robolectric
 * device, where MaxxHandle.connectService finds and binds it.
 */
public class MaxxService extends Service
{
    public static final String ACTION = "com.priteza.maxxservice.MaxxService";
    private static final String PRESET_PREFERENCES = "maxx_service_preset";
    private static final String APPS_FILE = "maxxsense_apps";
    private static final int[] OUTPUT_MODES = { MaxxDefines.OUTPUTMODE_EARPIECE, MaxxDefines.OUTPUTMODE_SPEAKER,
            MaxxDefines.OUTPUTMODE_HEADPHONES, MaxxDefines.OUTPUTMODE_BLUETOOTH, MaxxDefines.OUTPUTMODE_EXTERNAL_SPEAKER,
            MaxxDefines.OUTPUTMODE_SCREEN_CAST };
    private static final String[] OUTPUT_MODE_NAMES = { "Earpiece", "Speaker", "Headphones", "Bluetooth",
            "External speaker", "Screen cast" };

    /** each on/off setting: its set command, its get command and its update message */
    private static final int[][] SETTINGS = {
            { MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_ENABLED, MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_ENABLED,
                    MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED },
            { MaxxDefines.MSG_TO_SERVICE_SET_NOTIFICATION_BAR_ENABLED, MaxxDefines.MSG_TO_SERVICE_GET_NOTIFICATION_BAR_ENABLED,
                    MaxxDefines.MSG_TO_GUI_UPDATE_NOTIFICATION_BAR_ENABLED },
            { MaxxDefines.MSG_TO_SERVICE_SET_TCPIP_ENABLED, MaxxDefines.MSG_TO_SERVICE_GET_TCPIP_ENABLED,
                    MaxxDefines.MSG_TO_GUI_UPDATE_TCPIP_ENABLED },
            { MaxxDefines.MSG_TO_SERVICE_SET_RECORDING_ENABLED, MaxxDefines.MSG_TO_SERVICE_GET_RECORDING_ENABLED,
                    MaxxDefines.MSG_TO_GUI_UPDATE_RECORDING_ENABLED },
            { MaxxDefines.MSG_TO_SERVICE_SET_OUTPUT_DEVICE_DETECTION_STATE, MaxxDefines.MSG_TO_SERVICE_GET_OUTPUT_DEVICE_DETECTION_STATE,
                    MaxxDefines.MSG_TO_GUI_UPDATE_OUTPUT_DEVICE_DETECTION_STATE },
            { MaxxDefines.MSG_TO_SERVICE_SET_ORIENTATION_ENABLED, MaxxDefines.MSG_TO_SERVICE_GET_ORIENTATION_ENABLED,
                    MaxxDefines.MSG_TO_GUI_UPDATE_ORIENTATION_ENABLED } };

    /** the registered clients, each with the parameters it asked for */
    private final Map<Messenger, int[]> mClients = new LinkedHashMap<Messenger, int[]>();
    /** values changed from the factory table, by "outputMode:soundMode" */
    private final Map<String, Map<Integer, Double>> mValues = new HashMap<String, Map<Integer, Double>>();
    /** the on/off settings by the code of their update message */
    private final Map<Integer, Boolean> mSettings = new HashMap<Integer, Boolean>();
    private final ArrayList<MaxxSenseAppInfo> mApps = new ArrayList<MaxxSenseAppInfo>();
    private MaxxSenseAppInfo mCurrentApp;
    private int mOutputMode;
    private int mBaseOutputMode;
    private String mCustomOutputModeString;
    private int mSoundMode;
    private int mTag;
    private boolean mEnabled;
    private int mDefaultSoundMode;
    private String mMps;
    private int mSmoothingState = MaxxDefines.SMOOTHING_MODE_STATE_END;
    /** the alg type of the command being answered */
    private String mAlgType;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Handle(msg);
        }
    });

    /**
     * Adds the service to the device's package manager under its action and hands its binder to
     * bindService. Returns the running service.
     */
    public static MaxxService Install(Application application)
    {
        ComponentName component = new ComponentName(application, MaxxService.class);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));

        MaxxService service = Robolectric.setupService(MaxxService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(component, service.onBind(null));
        return service;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ResetFactorySettings();

        for (Map.Entry<String, ?> entry : getSharedPreferences(PRESET_PREFERENCES, MODE_PRIVATE).getAll().entrySet())
        {
            String[] key = entry.getKey().split(":");
            SetValue(Integer.parseInt(key[0]), Integer.parseInt(key[1]), Integer.parseInt(key[2]),
                    Double.parseDouble((String) entry.getValue()));
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    public int GetSoundMode()
    {
        return mSoundMode;
    }

    public boolean IsEnabled()
    {
        return mEnabled;
    }

    public int GetSmoothingState()
    {
        return mSmoothingState;
    }

    public int GetClientCount()
    {
        return mClients.size();
    }

    public double GetValue(int outputMode, int soundMode, int parameter)
    {
        Double value = Values(outputMode, soundMode).get(parameter);
        return value != null ? value : FactoryValue(parameter);
    }

    public void SetValue(int outputMode, int soundMode, int parameter, double value)
    {
        Values(outputMode, soundMode).put(parameter, value);
    }

    private Map<Integer, Double> Values(int outputMode, int soundMode)
    {
        String key = Resolve(outputMode, mOutputMode) + ":" + Resolve(soundMode, mSoundMode);
        if (!mValues.containsKey(key))
        {
            mValues.put(key, new HashMap<Integer, Double>());
        }
        return mValues.get(key);
    }

    private static int Resolve(int mode, int current)
    {
        return mode == MaxxDefines.MODE_CURRENT ? current : mode;
    }

    /**
     * Effects at 50, their active flags on, EQ bands off with Q 1; everything else 0.
     */
    private static double FactoryValue(int parameter)
    {
        switch (parameter)
        {
            case MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT:
            case MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT:
            case MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER:
                return 50;
            case MaxxDefines.ALG_MAAP_MAXX_BASS_ACTIVE:
            case MaxxDefines.ALG_MAAP_MAXX_HF_ACTIVE:
            case MaxxDefines.ALG_MAAP_CENTER_ACTIVE:
            case MaxxDefines.ALG_MAAP_IVOLUME_ACTIVE:
            case MaxxDefines.ALG_MAAP_IPEQ_2_ACTIVE:
                return MaxxDefines.ALG_PARAMETER_IS_ACTIVE;
            default:
                return MaxxDefines.isPeq2Parameter(parameter)
                        && MaxxDefines.getPeq2BandParameter(parameter) == MaxxDefines.ALG_EQ2_BP_Q ? 1 : 0;
        }
    }

    private void ResetFactorySettings()
    {
        mValues.clear();
        mSettings.clear();
        mApps.clear();
        mCurrentApp = null;
        mOutputMode = MaxxDefines.OUTPUTMODE_SPEAKER;
        mBaseOutputMode = mOutputMode;
        mCustomOutputModeString = "";
        mSoundMode = MaxxDefines.SOUNDMODE_DEFAULT;
        mTag = MaxxDefines.NO_TAG;
        mEnabled = true;
        mDefaultSoundMode = MaxxDefines.SOUNDMODE_DEFAULT;
        mMps = "";
    }

    private void Handle(Message msg)
    {
        Bundle data = msg.getData();
        mAlgType = data.getString(MaxxDefines.MSG_DATA_STRING_ALG_TYPE);
        int outputMode = data.getInt(MaxxDefines.MSG_DATA_STRING_OUTPUTMODE, MaxxDefines.MODE_CURRENT);
        int soundMode = data.getInt(MaxxDefines.MSG_DATA_STRING_SOUNDMODE, MaxxDefines.MODE_CURRENT);
        int[] parameters = data.getIntArray(MaxxDefines.MSG_DATA_STRING_PARAMETER_ARRAY);

        if (!Arrays.asList(MaxxDefines.ALG_TYPE_MAXXAUDIO3, MaxxDefines.ALG_TYPE_MAXXVOICE3PROXY,
                MaxxDefines.ALG_TYPE_MAXXMOBILE2).contains(mAlgType))
        {
            Bundle error = new Bundle();
            error.putString(MaxxDefines.MSG_DATA_STRING_ERROR_STRING, "unknown alg type " + mAlgType);
            Send(msg.replyTo, MaxxDefines.MSG_TO_GUI_OCCUR_ERROR, error);
            return;
        }

        switch (msg.what)
        {
            case MaxxDefines.MSG_TO_SERVICE_REGISTER_MESSENGER:
                mClients.put(msg.replyTo, new int[0]);
                break;

            case MaxxDefines.MSG_TO_SERVICE_UNREGISTER_MESSENGER:
                mClients.remove(msg.replyTo);
                break;

            case MaxxDefines.MSG_TO_SERVICE_REGISTER_CLIENT_DATA_SET:
                mClients.put(msg.replyTo, parameters);
                break;

            case MaxxDefines.MSG_TO_SERVICE_PRESET_REQUEST_UPDATE_CLIENT:
                SendDataSet(msg.replyTo, Resolve(outputMode, mOutputMode), Resolve(soundMode, mSoundMode));
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_OUTPUTMODE:
                mOutputMode = outputMode;
                mBaseOutputMode = outputMode;
                mCustomOutputModeString = "";
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_CUSTOM_OUTPUTMODE:
                mBaseOutputMode = outputMode;
                mOutputMode = data.getInt(MaxxDefines.MSG_DATA_STRING_CUSTOM_OUTPUTMODE);
                mCustomOutputModeString = data.getString(MaxxDefines.MSG_DATA_STRING_CUSTOM_OUTPUTMODE_STRING);
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_SOUNDMODE:
                mSoundMode = soundMode;
                SendDataSetToAll();
                break;

            // No answer: the screen sets parameter 39 on every data set.
            case MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER:
                SetValue(outputMode, soundMode, data.getInt(MaxxDefines.MSG_DATA_STRING_PARAMETER),
                        data.getDouble(MaxxDefines.MSG_DATA_STRING_VALUE));
                break;

            case MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER_ARRAY:
            {
                double[] values = data.getDoubleArray(MaxxDefines.MSG_DATA_STRING_VALUE_ARRAY);
                for (int i = 0; i < data.getInt(MaxxDefines.MSG_DATA_STRING_PARAMETER_COUNT); i++)
                {
                    SetValue(outputMode, soundMode, parameters[i], values[i]);
                }
                break;
            }

            case MaxxDefines.MSG_TO_SERVICE_RESET_ALL_PARAMETERS:
                mValues.clear();
                mSoundMode = MaxxDefines.SOUNDMODE_DEFAULT;
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER:
                Values(outputMode, soundMode).remove(data.getInt(MaxxDefines.MSG_DATA_STRING_PARAMETER));
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER_ARRAY:
                for (int i = 0; i < data.getInt(MaxxDefines.MSG_DATA_STRING_PARAMETER_COUNT); i++)
                {
                    Values(outputMode, soundMode).remove(parameters[i]);
                }
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS:
                for (int[] registered : mClients.values())
                {
                    for (int parameter : registered)
                    {
                        Values(outputMode, soundMode).remove(parameter);
                    }
                }
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_RESET_FACTORY_SETTINGS:
                ResetFactorySettings();
                SendDataSetToAll();
                break;

            case MaxxDefines.MSG_TO_SERVICE_SAVE_PRESET:
            {
                SharedPreferences.Editor editor = getSharedPreferences(PRESET_PREFERENCES, MODE_PRIVATE).edit().clear();
                for (Map.Entry<String, Map<Integer, Double>> modes : mValues.entrySet())
                {
                    for (Map.Entry<Integer, Double> value : modes.getValue().entrySet())
                    {
                        editor.putString(modes.getKey() + ":" + value.getKey(), value.getValue().toString());
                    }
                }
                editor.commit();
                break;
            }

            case MaxxDefines.MSG_TO_SERVICE_SMOOTHING:
                mSmoothingState = data.getInt(MaxxDefines.MSG_DATA_STRING_SMOOTHING_MODE_STATE);
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_ENABLED:
                mEnabled = data.getBoolean(MaxxDefines.MSG_DATA_STRING_ENABLED);
                SendEnabled(null, MaxxDefines.MSG_TO_GUI_UPDATE_ENABLED, mEnabled);
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_DEFAULT_SOUNDMODE:
                mDefaultSoundMode = soundMode;
                SendDefaultSoundMode(null);
                break;
            case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_DEFAULT_SOUNDMODE:
                SendDefaultSoundMode(msg.replyTo);
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_MPS:
                mMps = data.getString(MaxxDefines.MSG_DATA_STRING_MPS);
                SendMps(null);
                break;
            case MaxxDefines.MSG_TO_SERVICE_GET_MPS:
                SendMps(msg.replyTo);
                break;

            case MaxxDefines.MSG_TO_SERVICE_SET_TAG:
                mTag = data.getInt(MaxxDefines.MSG_DATA_STRING_TAG);
                SendTag(null, MaxxDefines.MSG_TO_GUI_UPDATE_TAG, mTag);
                break;
            case MaxxDefines.MSG_TO_SERVICE_SET_TAG_EX:
                mTag = (mTag & ~data.getInt(MaxxDefines.MSG_DATA_STRING_TAG_DISABLE)) | data.getInt(MaxxDefines.MSG_DATA_STRING_TAG);
                SendTag(null, MaxxDefines.MSG_TO_GUI_UPDATE_TAG, mTag);
                break;
            case MaxxDefines.MSG_TO_SERVICE_GET_TAG:
                SendTag(msg.replyTo, MaxxDefines.MSG_TO_GUI_UPDATE_TAG, mTag);
                break;
            case MaxxDefines.MSG_TO_SERVICE_GET_SUPPORTED_TAG:
                SendTag(msg.replyTo, MaxxDefines.MSG_TO_GUI_UPDATE_SUPPORTED_TAG, (int) ((1L << MaxxDefines.MAX_TAG_NUMBER) - 1));
                break;

            case MaxxDefines.MSG_TO_SERVICE_GET_SUPPORTED_OUTPUT_MODE_NAMES:
            {
                Bundle names = new Bundle();
                names.putInt(MaxxDefines.MSG_DATA_STRING_OUTPUTMODE_COUNT, OUTPUT_MODES.length);
                names.putIntArray(MaxxDefines.MSG_DATA_STRING_OUTPUTMODE_VALUES, OUTPUT_MODES);
                names.putStringArray(MaxxDefines.MSG_DATA_STRING_OUTPUTMODE_NAMES, OUTPUT_MODE_NAMES);
                Send(msg.replyTo, MaxxDefines.MSG_TO_GUI_UPDATE_SUPPORTED_OUTPUT_MODE_NAMES, names);
                break;
            }

            case MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_APP:
            {
                data.setClassLoader(getClassLoader());
                mCurrentApp = data.getParcelable(MaxxDefines.MSG_DATA_STRING_MAXXSENSE_APP);
                for (int i = 0; i < mApps.size(); i++)
                {
                    if (mApps.get(i).getPackageName().equals(mCurrentApp.getPackageName()))
                    {
                        mApps.remove(i);
                        break;
                    }
                }
                mApps.add(mCurrentApp);
                SendApps(null);
                break;
            }
            case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_APPS:
                SendApps(msg.replyTo);
                break;
            case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_CURRENT_APP:
            {
                Bundle app = new Bundle();
                app.putParcelable(MaxxDefines.MSG_DATA_STRING_MAXXSENSE_APP, mCurrentApp);
                Send(msg.replyTo, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP, app);
                break;
            }
            case MaxxDefines.MSG_TO_SERVICE_EXPORT_MAXXSENSE_DATABASE:
                ExportApps();
                break;
            case MaxxDefines.MSG_TO_SERVICE_IMPORT_MAXXSENSE_DATABASE:
                ImportApps();
                SendApps(null);
                break;

            default:
                for (int[] setting : SETTINGS)
                {
                    if (msg.what == setting[0])
                    {
                        mSettings.put(setting[2], data.getBoolean(MaxxDefines.MSG_DATA_STRING_ENABLED));
                        SendSetting(null, setting[2]);
                    }
                    else if (msg.what == setting[1])
                    {
                        SendSetting(msg.replyTo, setting[2]);
                    }
                }
                break;
        }
    }

    private void SendSetting(Messenger client, int updateCode)
    {
        SendEnabled(client, updateCode, Boolean.TRUE.equals(mSettings.get(updateCode)));
    }

    private void SendEnabled(Messenger client, int updateCode, boolean enabled)
    {
        Bundle data = new Bundle();
        data.putBoolean(MaxxDefines.MSG_DATA_STRING_ENABLED, enabled);
        Send(client, updateCode, data);
    }

    private void SendDefaultSoundMode(Messenger client)
    {
        Bundle data = new Bundle();
        data.putInt(MaxxDefines.MSG_DATA_STRING_SOUNDMODE, mDefaultSoundMode);
        Send(client, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_DEFAULT_SOUNDMODE, data);
    }

    private void SendMps(Messenger client)
    {
        Bundle data = new Bundle();
        data.putString(MaxxDefines.MSG_DATA_STRING_MPS, mMps);
        Send(client, MaxxDefines.MSG_TO_GUI_UPDATE_MPS, data);
    }

    private void SendTag(Messenger client, int updateCode, int tag)
    {
        Bundle data = new Bundle();
        data.putInt(MaxxDefines.MSG_DATA_STRING_TAG, tag);
        Send(client, updateCode, data);
    }

    private void SendApps(Messenger client)
    {
        Bundle data = new Bundle();
        data.putParcelableArray(MaxxDefines.MSG_DATA_STRING_MAXXSENSE_APPS, mApps.toArray(new MaxxSenseAppInfo[0]));
        Send(client, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS, data);
    }

    private void ExportApps()
    {
        try (PrintWriter writer = new PrintWriter(new FileWriter(getFileStreamPath(APPS_FILE))))
        {
            for (MaxxSenseAppInfo app : mApps)
            {
                writer.println(app.getPackageName() + "\t" + app.getLabel() + "\t" + app.getSoundMode());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void ImportApps()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(getFileStreamPath(APPS_FILE))))
        {
            mApps.clear();
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                String[] fields = line.split("\t");
                MaxxSenseAppInfo app = new MaxxSenseAppInfo();
                app.setPackageName(fields[0]);
                app.setLabel(fields[1]);
                app.setSoundMode(Integer.parseInt(fields[2]));
                mApps.add(app);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void SendDataSetToAll()
    {
        for (Messenger client : new ArrayList<Messenger>(mClients.keySet()))
        {
            SendDataSet(client, mOutputMode, mSoundMode);
        }
    }

    /**
     * The client's registered parameters with their values for the given modes.
     */
    private void SendDataSet(Messenger client, int outputMode, int soundMode)
    {
        int[] parameters = mClients.containsKey(client) ? mClients.get(client) : new int[0];
        double[] values = new double[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            values[i] = GetValue(outputMode, soundMode, parameters[i]);
        }

        Bundle data = new Bundle();
        data.putInt(MaxxDefines.MSG_DATA_STRING_OUTPUTMODE, outputMode);
        data.putInt(MaxxDefines.MSG_DATA_STRING_BASE_OUTPUTMODE, mBaseOutputMode);
        data.putString(MaxxDefines.MSG_DATA_STRING_CUSTOM_OUTPUTMODE_STRING, mCustomOutputModeString);
        data.putInt(MaxxDefines.MSG_DATA_STRING_SOUNDMODE, soundMode);
        data.putInt(MaxxDefines.MSG_DATA_STRING_TAG, mTag);
        data.putInt(MaxxDefines.MSG_DATA_STRING_PARAMETER_COUNT, parameters.length);
        data.putIntArray(MaxxDefines.MSG_DATA_STRING_PARAMETER_ARRAY, parameters);
        data.putDoubleArray(MaxxDefines.MSG_DATA_STRING_VALUE_ARRAY, values);
        Send(client, MaxxDefines.MSG_TO_GUI_UPDATE_DATA_SET, data);
    }

    /**
     * Sends to one client, or to every client when client is null.
     */
    private void Send(Messenger client, int what, Bundle data)
    {
        data.putString(MaxxDefines.MSG_DATA_STRING_ALG_TYPE, mAlgType);
        for (Messenger target : client != null ? Arrays.asList(client) : new ArrayList<Messenger>(mClients.keySet()))
        {
            Message msg = Message.obtain(null, what);
            msg.setData(new Bundle(data));
            try
            {
                target.send(msg);
            }
            catch (RemoteException e)
            {
                mClients.remove(target);
            }
        }
    }
}
