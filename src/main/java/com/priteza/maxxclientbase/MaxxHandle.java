/*
 * Client-side handle that finds one service by its action name, starts and binds it, and then
 * talks to it through Android Messenger objects. Outgoing commands are Bundles stamped with the
 * algorithm type, built under a shared lock and sent to the service's Messenger, with the reply
 * address set to an inbound handler. Replies and pushed updates reach that handler and are
 * unpacked in HandleMessage, which passes each value to the single listener set for that message
 * kind. Callers set the service name, algorithm type, registered parameters and listeners before
 * connectService. The connect callback reads them to register the messenger, send the parameter
 * set and ask for a first update.
 */
package com.priteza.maxxclientbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxLogger;
import com.priteza.maxxutil.MaxxSenseAppInfo;
import com.priteza.maxxutil.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * One instance tracks one service binding. Command methods do nothing until onServiceConnected has
 * set mOutMessenger. Inbound messages are handled on the thread whose looper InboundHandler was
 * created on.
 */
public class MaxxHandle
{
	/**
	 * Most listener interfaces here match one inbound message kind in HandleMessage.
	 * ServiceConnectListener is fired from the connect callback instead, and MessageListener acts
	 * as a pre-filter ahead of the built-in dispatch.
	 */
	public interface EnableStateChangeListener
	{
		public void OnEnableChanged(boolean state);
	}

	public interface OutputModeChangeListener
	{
		public void OnOutputModeChanged(int mode);
	}

	public interface SoundModeChangeListener
	{
		public void OnSoundModeChanged(int mode);
	}

	public interface ParametersChangeListener
	{
		/**
		 * parameters and values are the param_array and value_array taken from one
		 * MSG_TO_GUI_UPDATE_DATA_SET bundle and passed on unchanged, so index i of one array pairs
		 * with index i of the other.
		 */
		public void OnParametersChanged(int[] parameters, double[] values, int outputMode, int soundMode, int tag);
	}

	public interface TagChangeListener
	{
		public void OnTagChanged(int tag);
	}

	public interface SupportedTagUpdateListener
	{
		/**
		 * supportedTag is the int read from the "tag" key of MSG_TO_GUI_UPDATE_SUPPORTED_TAG.
		 */
		public void OnSupportedTagUpdated(int supportedTag);
	}

	public interface SupportedOutputModeNamesUpdateListener
	{
		/**
		 * numOutputModes comes from a separate count key and is not checked against the lengths of
		 * the two arrays, which are passed on as received.
		 */
		public void OnSupportedOutputModeNamesUpdated(int numOutputModes, int[] outputModeValues, String[] outputModeNames);
	}

	public interface ServiceConnectListener
	{
		/**
		 * Called once per onServiceConnected, after the messenger and data-set registrations are
		 * sent and before the first update request.
		 */
		public void OnServiceConnected();
	}

	public interface BlueToothDeviceUpdateListener
	{
		/**
		 * isBlueToothDeviceSelected compares base_output_mode with OUTPUTMODE_BLUETOOTH.
		 * bluetoothDeviceName is custom_output_mode_string, which is "" when that key is absent.
		 */
		public void OnBlueToothDeviceUpdated(boolean isBlueToothDeviceSelected, String bluetoothDeviceName);
	}

	public interface ErrorListener
	{
		public void OnError(String errorMessage);
	}

	public interface MpsChangeListener
	{
		public void OnMpsChanged(String mps);
	}

	public interface MaxxSenseAppsChangeListener
	{
		public void OnMaxxSenseAppsChanged(ArrayList<MaxxSenseAppInfo> appList);
	}

	public interface CurrentAppChangeListener
	{
		public void OnCurrentAppChanged(MaxxSenseAppInfo appInfo);
	}

	public interface MaxxSenseEnableChangeListener
	{
		public void OnMaxxSenseEnabledChanged(boolean state);
	}

	public interface NotificationBarEnableChangeListener
	{
		public void OnNotificationBarEnableChanged(boolean state);
	}

	public interface MaxxSenseDefaultSoundModeChangeListener
	{
		public void OnMaxxSenseDefaultSoundModeChanged(int soundMode);
	}

	public interface MessageListener
	{
		/**
		 * Returning true consumes the message and skips the built-in switch in HandleMessage.
		 * Returning false lets the built-in handling run as well.
		 */
		public boolean HandleMessage(Message msg);
	}

	/**
	 * Sent as "alg_type" in every outgoing bundle and read at the moment each command is built, so
	 * changing it affects later commands only. It stays null until SetAlgType is called.
	 */
	private String mAlgType;

	/**
	 * Used as the Intent action that connectService resolves to a service, so it must be set
	 * before connecting.
	 */
	private String mServiceName;
	/**
	 * Supplies the PackageManager, the startService and bindService calls, and the class loader
	 * used to unparcel MaxxSenseAppInfo.
	 */
	private Context mContext;
	/**
	 * Created in onServiceConnected. It becomes the target of every outgoing Message that
	 * SendCommand obtains, and its callback wakes threads waiting on mSyncMessenger.
	 */
	private Handler mSyncHandler;
	/**
	 * Each listener field holds at most one listener. Its setter replaces the previous one, and
	 * setting null makes the matching message kind be dropped silently.
	 */
	private ServiceConnectListener mServiceConnectListener;
	private EnableStateChangeListener mEnableStateChangeListener;
	private OutputModeChangeListener mOutputModeChangeListener;
	private SoundModeChangeListener mSoundModeChangeListener;
	private ParametersChangeListener mParametersChangeListener;
	private TagChangeListener mTagChangeListener;
	private SupportedTagUpdateListener mSupportedTagUpdateListener;
	private BlueToothDeviceUpdateListener mBlueToothDeviceUpdateListener;
	private ErrorListener mErrorListener;
	private MpsChangeListener mMpsChangeListener;
	private MaxxSenseAppsChangeListener mMaxxSenseAppsChangeListener;
	private CurrentAppChangeListener mCurrentAppChangeListener;
	private MaxxSenseEnableChangeListener mMaxxSenseEnableChangeListener;
	private NotificationBarEnableChangeListener mNotificationBarEnableChangeListener;
	private MaxxSenseDefaultSoundModeChangeListener mMaxxSenseDefaultSoundModeChangeListener;
	private SupportedOutputModeNamesUpdateListener mSupportedOutputModeNamesUpdateListener;
	private MessageListener mMessageListener;

	/**
	 * A sorted set, so duplicates are dropped and values go out in ascending order. The service
	 * only receives it from RegisterClientDataSet during onServiceConnected, so parameters added
	 * after connecting are not sent until the next connection.
	 */
	private TreeSet<Integer> mRegisteredParameters = new TreeSet<Integer>();

    /**
     * Set only in onServiceConnected and cleared only in disconnectService. It guards
     * unbindService so the binding is released at most once.
     */
    private boolean   mBound  = false;

    /**
     * mSyncMessenger is the monitor that mSyncHandler's callback notifies. mSyncFunction serializes
     * every command builder in this class, so bundles from different threads are never interleaved
     * within a single send.
     */
    private Object    mSyncMessenger = new Object();
    private Object    mSyncFunction = new Object();

    /**
     * Wraps the service binder. It is null until the first onServiceConnected, and the command
     * methods check it, so commands issued before connection are dropped without error.
     */
    Messenger         mOutMessenger;
    /**
     * Set as replyTo on each outgoing message, so the service's replies and updates are delivered
     * to InboundHandler.
     */
    Messenger         mInMessenger;

    /**
     * Stores the context only. Nothing is bound until connectService is called.
     */
    public MaxxHandle(Context context)
    {
        MaxxLogger.Debug("CL version " + Version.GetChangeListVersion());

        mContext = context;
    }

    /**
     * Read by connectService as the Intent action, so it must be set before that call.
     */
    public void SetServiceName(String serviceName)
    {
        mServiceName = serviceName;
    }

	/**
	 * Later commands pick up the new value, but messages already sent keep the old one.
	 */
	public void SetAlgType(String algType)
	{
		mAlgType = algType;
	}

	public String GetAlgType()
	{
		return mAlgType;
	}

	/**
	 * Adding a parameter that is already present has no effect. See mRegisteredParameters for when
	 * the set is sent.
	 */
	public void RegisterParameterUpdate(int parameter)
    {
    	mRegisteredParameters.add(parameter);
    }

	/**
	 * Returns bindService's result when exactly one service matches. It returns false when none
	 * match or when several match, and in that case nothing is started or bound. Success here does
	 * not mean connected yet: registration happens later, in onServiceConnected.
	 */
	public boolean connectService()
	{
		MaxxLogger.Debug("Function Entry");

		boolean bConnected = false;

		// The intent starts out implicit, matched on the action name alone. It is made explicit
		// below once a single match is found.
		Intent intent = new Intent(mServiceName);

		PackageManager packageManager = mContext.getPackageManager();

		// Only bind when exactly one service resolves for the action
		List<ResolveInfo> infos = packageManager.queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);

		int nNumOfInfos = infos.size();

		// For example, two installed packages exporting the same action give a size of 2, so this
		// block is skipped and false is returned.
		if (1 == nNumOfInfos)
		{
			// Pins the intent to the resolved package and class so that startService and
			// bindService target that exact component.
			ComponentName componentName = new ComponentName(infos.get(0).serviceInfo.packageName, infos.get(0).serviceInfo.name);

			intent.setComponent(componentName);
			// Starting the service as well as binding it follows Android's started-service rules,
			// under which the service can keep running after this client unbinds.
			mContext.startService(intent);

			// BIND_AUTO_CREATE creates the service if needed. The connection callback mConnection
			// runs later, on the main thread.
			bConnected = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		return bConnected;
	}

	/**
	 * Sends the unregister command while the messenger may still reach the service, and then
	 * releases the binding.
	 */
	public void disconnectService()
	{
		MaxxLogger.Debug("Function Entry");

		// This must come before unbindService so the unregister message can still be delivered
		// through the live binding. If no connection was made, mOutMessenger is null and nothing
		// is sent.
		UnRegisterMessenger(false);

		// mBound stays set after the service dies, so its binding is released here too.
		if (mBound)
		{
			mContext.unbindService(mConnection);

			mBound = false;
		}
	}

    /**
     * Runs the connection handshake. It sets up the messengers, registers the messenger, sends the
     * registered parameter set, notifies the connect listener, and then requests the current
     * state.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			MaxxLogger.Debug("Function Entry");

			// mSyncHandler only becomes the target handler of outgoing Messages, through
			// Message.obtain. Every message it receives just wakes threads waiting on
			// mSyncMessenger.
			Handler.Callback callback = new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					// Notify threads waiting for a result
			        synchronized (mSyncMessenger)
			        {
			            mSyncMessenger.notifyAll();
			        }

			        return true;
				}
			};

			// Marks the binding so that disconnectService will unbind, even if later steps in this
			// callback fail.
			mBound = true;

			// Handler(Callback) attaches to the current thread's looper, which is the main thread
			// for ServiceConnection callbacks.
			mSyncHandler = new Handler(callback);

			// After this assignment the command methods stop skipping their sends.
			mOutMessenger = new Messenger(service);

			// Created on this same thread, so inbound replies queue on its looper and are not
			// processed until this callback returns.
			mInMessenger = new Messenger(new InboundHandler());

			// The messenger registration is sent first, so the service knows this client before
			// the parameter set and the update request arrive.
			RegisterMessenger(false);

			// Wait for service and GUI handles to register
			try
			{
				// This blocks the callback thread for 100 ms. An interrupt cuts the wait short,
				// prints the stack trace and carries on with the next step.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// Sends nothing when no parameters were registered through RegisterParameterUpdate.
			RegisterClientDataSet(false);

			// Wait for service and GUI handles to register
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (null != mServiceConnectListener)
			{
				// Commands the listener issues here go out before the update request below,
				// because every send in this class is made synchronously on this thread.
				mServiceConnectListener.OnServiceConnected();
			}

			// Passing MODE_CURRENT for both modes asks the service for an update without naming a
			// specific output or sound mode.
			RequestUpdateClient(false);
		}

		// The binding stays registered, so mBound stays set until disconnectService unbinds. The
		// messengers keep their old references, and sends made through them will fail inside
		// sendMessage.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			MaxxLogger.Debug("Function Entry");
		}
	};

    /**
     * Handles messages the service sends to mInMessenger.
     */
    private class InboundHandler extends Handler
    {
		@Override
		public void handleMessage(Message msg)
		{
			MaxxLogger.Debug("Function Entry - MSG: " + msg.what);
			// Sends the message through the overridable HandleMessage, so subclasses and
			// MessageListener can take custom codes.
			HandleMessage(msg);
		}
	};

	/**
	 * Common sender for every command. bSync is reduced to arg1 (1 or 0), and the method returns
	 * once the message has been handed to sendMessage.
	 */
	private void SendCommand(int nCommandCode, Bundle e_Bundle, boolean bSync)
    {
		// Prepare and send message
	    Message msg = Message.obtain(mSyncHandler, nCommandCode, bSync ? 1 : 0, 0, null);
	    msg.setData(e_Bundle);
	    // The service uses replyTo to know where to send its answers and pushed updates for this
	    // client.
	    msg.replyTo = mInMessenger;

	    sendMessage(msg);
    }

	/**
	 * Failures from Messenger.send, such as a RemoteException after the service dies, are caught
	 * and printed, so callers get no error signal. A null messenger sends nothing.
	 */
	private void sendMessage (Message msg)
	{
		if (mOutMessenger != null)
		{
			try
			{
				mOutMessenger.send(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Announces this client's messenger, tagged with its alg_type, to the service. It returns true
	 * whether or not a message was sent.
	 */
	private boolean RegisterMessenger(boolean bSync)
    {
		MaxxLogger.Debug("Function Entry");
        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
            	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_REGISTER_MESSENGER, e_Bundle, bSync);
            }

            return true;
        }
    }

	/**
	 * Counterpart of RegisterMessenger, using the same alg_type, so the service can drop this
	 * client's messenger. It returns true even when nothing is sent.
	 */
	private boolean UnRegisterMessenger(boolean bSync)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
            	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_UNREGISTER_MESSENGER, e_Bundle, bSync);
            }

            return true;
        }
    }

	/**
	 * Sends the registered parameter IDs so the service knows which parameters this client
	 * follows. It sends nothing when the set is empty, and returns true either way.
	 */
	private boolean RegisterClientDataSet(boolean bSync)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
        	if (mOutMessenger != null)
        	{
        		int nNumParameters = mRegisteredParameters.size();

        		if (0 != nNumParameters)
        		{
	        		// TreeSet cannot produce an int[] directly, so the values are copied out as
	        		// Integer objects first and then unboxed one by one.
	        		Integer[] portableRegisteredParameters = new Integer[nNumParameters];

	        		mRegisteredParameters.toArray(portableRegisteredParameters);

	        		int[] anRegisteredParameters = new int[nNumParameters];

	        		// For example, registering 7, 3 and 7 gives the set {3, 7}, so param_count is
	        		// 2 and param_array is [3, 7].
	        		for (int i = 0; i < nNumParameters; i++)
	        		{
	        			anRegisteredParameters[i] = portableRegisteredParameters[i];
	        		}

	            	Bundle e_Bundle = new Bundle();
	            	e_Bundle.putInt("param_count", nNumParameters);
	            	e_Bundle.putIntArray("param_array", anRegisteredParameters);
	            	e_Bundle.putString("alg_type", mAlgType);

		            SendCommand(MaxxDefines.MSG_TO_SERVICE_REGISTER_CLIENT_DATA_SET, e_Bundle, bSync);
        		}
            }

            return true;
        }
    }

	/**
	 * Used after connecting to ask for the current state without naming a particular mode.
	 */
	private boolean RequestUpdateClient(boolean bSync)
    {
		return RequestUpdateClient(bSync, MaxxDefines.MODE_CURRENT, MaxxDefines.MODE_CURRENT);
    }

	/**
	 * A value of MODE_CURRENT for either mode is passed through unchanged. The overload without
	 * mode arguments uses MODE_CURRENT for both.
	 */
	private boolean RequestUpdateClient(boolean bSync, int nOutputMode, int nSoundMode)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_REQUEST_UPDATE_CLIENT, e_Bundle, bSync);
            }

            return true;
        }
    }

	/**
	 * Sends the new sound mode under "sound_mode". The command methods from here on return true,
	 * or nothing, whether or not a message went out, so a return value does not confirm delivery.
	 */
	public boolean SetSoundMode(boolean bSync, int nSoundMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("sound_mode", nSoundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_SOUNDMODE, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Sends the new output mode under "output_mode", together with alg_type.
	 */
	public boolean SetOutputMode(boolean bSync, int nOutputMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("output_mode", nOutputMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_OUTPUTMODE, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * strMappedDeviceName goes under custom_output_mode_string. MSG_TO_GUI_UPDATE_DATA_SET reads
	 * back the same key for the Bluetooth listener.
	 */
	public boolean SetCustomOutputMode(boolean bSync, int nOutputMode, int nCustomOutputMode, String strMappedDeviceName)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("custom_output_mode", nCustomOutputMode);
            	e_Bundle.putString("custom_output_mode_string", strMappedDeviceName);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_CUSTOM_OUTPUTMODE, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Sends the enable flag under "enabled". MSG_TO_GUI_UPDATE_ENABLED carries the same key back
	 * to EnableStateChangeListener.
	 */
	public boolean SetEnabled(boolean bSync, boolean bEnable)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_ENABLED, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Sends the detection flag under the same "enabled" key that SetEnabled uses. The command code
	 * is what tells the two apart.
	 */
	public boolean SetOutputDeviceDetectionState(boolean bSync, boolean bEnable)
	{
		MaxxLogger.Debug("Function Entry: bEnabled=" + bEnable);

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_OUTPUT_DEVICE_DETECTION_STATE, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Returns nothing. Any answer has to come back as an inbound message handled in HandleMessage.
	 */
	public void GetOutputDeviceDetectionState(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_OUTPUT_DEVICE_DETECTION_STATE, e_Bundle, bSync);
            }
        }
	}

	/**
	 * This overload leaves out the "tag" key. The service receives no tag rather than a default
	 * value.
	 */
	public boolean PresetSetParameter(boolean bSync, int nParameter, double dValue, int nOutputMode, int nSoundMode)
	{
		MaxxLogger.Debug("param " + nParameter + " value " + dValue + " om " + nOutputMode + " sm " + nSoundMode);

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putInt("param", nParameter);
	        	e_Bundle.putDouble("value", dValue);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
	        	e_Bundle.putString("alg_type", mAlgType);

	        	SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Same as the overload above, with "tag" added to the bundle under the same command code.
	 */
	public boolean PresetSetParameter(boolean bSync, int nParameter, double dValue, int nOutputMode, int nSoundMode, int tag)
	{
		MaxxLogger.Debug("param " + nParameter + " value " + dValue + " om " + nOutputMode + " sm " + nSoundMode);

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putInt("param", nParameter);
	        	e_Bundle.putDouble("value", dValue);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putInt("tag", tag);
	        	e_Bundle.putString("alg_type", mAlgType);

	        	SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * The arrays are sent as given. nParameterCount travels separately and is not checked against
	 * the array lengths, so the caller must keep all three consistent.
	 */
	public boolean PresetSetParameterArray(boolean bSync, int nParameterCount, int[] anParameters, double[] adValues, int nOutputMode, int nSoundMode)
	{
		MaxxLogger.Debug("Function Entry om " + nOutputMode + " sm " + nSoundMode);

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putInt("param_count", nParameterCount);
	        	e_Bundle.putIntArray("param_array", anParameters);
	        	e_Bundle.putDoubleArray("value_array", adValues);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER_ARRAY, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Tagged variant of PresetSetParameterArray. It adds "tag" and otherwise builds the same
	 * bundle.
	 */
	public boolean PresetSetParameterArray(boolean bSync, int nParameterCount, int[] anParameters, double[] adValues, int nOutputMode, int nSoundMode, int tag)
	{
		MaxxLogger.Debug("Function Entry om " + nOutputMode + " sm " + nSoundMode);

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putInt("param_count", nParameterCount);
	        	e_Bundle.putIntArray("param_array", anParameters);
	        	e_Bundle.putDoubleArray("value_array", adValues);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putInt("tag", tag);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER_ARRAY, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * The bundle carries only alg_type, so the reset is not narrowed to a mode or a tag.
	 */
	public boolean ClearAllParameters(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_RESET_ALL_PARAMETERS, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Clears one parameter for the given output mode and sound mode. It is the untagged form, so
	 * "tag" is absent.
	 */
	public boolean PresetClearParameter(boolean bSync, int nParameter, int nOutputMode, int nSoundMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putInt("param", nParameter);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * The same reset command, with "tag" added.
	 */
	public boolean PresetClearParameter(boolean bSync, int nParameter, int nOutputMode, int nSoundMode, int tag)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putInt("param", nParameter);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putInt("tag", tag);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Array form of the parameter reset. param_count is sent as given, next to param_array.
	 */
	public boolean PresetClearParameterArray(boolean bSync, int nParameterCount, int[] anParameters, int nOutputMode, int nSoundMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("param_count", nParameterCount);
            	e_Bundle.putIntArray("param_array", anParameters);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER_ARRAY, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Adds "tag" and the clear_base_preset flag. The other array overload sends neither key.
	 */
	public boolean PresetClearParameterArray(boolean bSync, int nParameterCount, int[] anParameters, int nOutputMode, int nSoundMode, int tag, boolean bAlsoClearBasePreset)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("param_count", nParameterCount);
            	e_Bundle.putIntArray("param_array", anParameters);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putInt("tag", tag);
            	e_Bundle.putBoolean("clear_base_preset", bAlsoClearBasePreset);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER_ARRAY, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Reset for the given modes with no parameter list. This overload sends no tag.
	 */
	public boolean PresetClearGuiParameters(boolean bSync, int nOutputMode, int nSoundMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Same command, with "tag" added.
	 */
	public boolean PresetClearGuiParameters(boolean bSync, int nOutputMode, int nSoundMode, int tag)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putInt("tag", tag);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * The fullest form, which also sends clear_base_preset. The three overloads differ only in
	 * which optional keys are present.
	 */
	public boolean PresetClearGuiParameters(boolean bSync, int nOutputMode, int nSoundMode, int tag, boolean bAlsoClearBasePreset)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("output_mode", nOutputMode);
            	e_Bundle.putInt("sound_mode", nSoundMode);
            	e_Bundle.putInt("tag", tag);
            	e_Bundle.putBoolean("clear_base_preset", bAlsoClearBasePreset);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS, e_Bundle, bSync);
            }

            return true;
        }
	}

	/**
	 * Carries only alg_type, so whatever is saved is decided by the service.
	 */
	public void SavePreset(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SAVE_PRESET, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Sends the flag under "enabled". MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED delivers a value under
	 * the same key to MaxxSenseEnableChangeListener.
	 */
	public void SetMaxxSenseEnabled(boolean bSync, boolean bEnable)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_ENABLED, e_Bundle, bSync);
            }
        }
	}

	/**
	 * The result, if any, comes back through an inbound message rather than as a return value.
	 */
	public void GetMaxxSenseEnabled(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_ENABLED, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Uses the shared "enabled" key under its own command code.
	 */
	public void SetNotificationBarEnabled(boolean bSync, boolean bEnable)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_NOTIFICATION_BAR_ENABLED, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Carries only alg_type. An answer under MSG_TO_GUI_UPDATE_NOTIFICATION_BAR_ENABLED would
	 * reach NotificationBarEnableChangeListener.
	 */
	public void GetNotificationBarEnabled(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_NOTIFICATION_BAR_ENABLED, e_Bundle, bSync);
            }
        }
	}

    /**
     * Uses the shared "enabled" key under its own command code.
     */
    public void SetTCPIPEnabled(boolean bSync, boolean bEnable)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_TCPIP_ENABLED, e_Bundle, bSync);
            }
        }
    }

    /**
     * Uses the shared "enabled" key under its own command code.
     */
    public void SetOrientationEnabled(boolean bSync, boolean bEnable)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_ORIENTATION_ENABLED, e_Bundle, bSync);
            }
        }
    }

    /**
     * Request-only. HandleMessage has no case dedicated to it, so an answer would reach a client
     * only through MessageListener.
     */
    public void GetTCPIPEnabled(boolean bSync)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_TCPIP_ENABLED, e_Bundle, bSync);
            }
        }
    }

    public void GetOrientationEnabled(boolean bSync)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_ORIENTATION_ENABLED, e_Bundle, bSync);
            }
        }
    }

    /**
     * Uses the shared "enabled" key under its own command code.
     */
    public void SetRecordingEnabled(boolean bSync, boolean bEnable)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putBoolean("enabled", bEnable);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_RECORDING_ENABLED, e_Bundle, bSync);
            }
        }
    }


    public void GetRecordingEnabled(boolean bSync)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_RECORDING_ENABLED, e_Bundle, bSync);
            }
        }
    }

    /**
     * The numbered debug lines trace how far the method got: entry, lock acquired, and messenger
     * present.
     */
    public void SetMaxxSenseDefaultSoundMode(boolean bSync, int soundMode)
    {
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
			MaxxLogger.Debug("Function Entry 2");

        	if (mOutMessenger != null)
        	{
				MaxxLogger.Debug("Function Entry 3");

            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putInt("sound_mode", soundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_DEFAULT_SOUNDMODE, e_Bundle, bSync);
	        }
		}
	}

	/**
	 * An answer under MSG_TO_GUI_UPDATE_MAXXSENSE_DEFAULT_SOUNDMODE, read from "sound_mode", would
	 * reach MaxxSenseDefaultSoundModeChangeListener.
	 */
	public void GetMaxxSenseDefaultSoundMode(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_DEFAULT_SOUNDMODE, e_Bundle, bSync);
            }
        }
	}

	/**
	 * appInfo travels as a Parcelable under maxxsense_app, the same key that
	 * MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP reads back.
	 */
	public void SetMaxxSenseApp(boolean bSync, MaxxSenseAppInfo appInfo)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putParcelable("maxxsense_app", appInfo);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_APP, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Sends the MSG_TO_SERVICE_GET_MAXXSENSE_APPS code. A list under maxxsense_apps would be
	 * handled by the MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS case.
	 */
	public void GetMaxxSenseApp(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_APPS, e_Bundle, bSync);
            }
        }
	}

	/**
	 * The string goes under "mps", the key that the MSG_TO_GUI_UPDATE_MPS handler reads.
	 */
	public void SetMps(boolean bSync, String strMps)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
	        	e_Bundle.putString("mps", strMps);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_MPS, e_Bundle, bSync);
            }
        }
	}

	public void GetMps(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_MPS, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Carries only alg_type. The export itself is done entirely on the service side.
	 */
	public void ExportMaxxSenseDatabase(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_EXPORT_MAXXSENSE_DATABASE, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Carries only alg_type, so the import source is chosen by the service.
	 */
	public void ImportMaxxSenseDatabase(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_IMPORT_MAXXSENSE_DATABASE, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Carries only alg_type, so what gets reset is decided by the service.
	 */
	public void ResetFactorySettings(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_RESET_FACTORY_SETTINGS, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Begin and end share one command code, told apart by smoothing_mode_state:
	 * SMOOTHING_MODE_STATE_BEGIN or SMOOTHING_MODE_STATE_END. Calls are expected to come in pairs.
	 */
	public void SetSmoothingBegin(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	        	e_Bundle.putInt("smoothing_mode_state", MaxxDefines.SMOOTHING_MODE_STATE_BEGIN);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SMOOTHING, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Closes a smoothing span opened by SetSmoothingBegin, using the same command code with the
	 * END state.
	 */
	public void SetSmoothingEnd(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	        	e_Bundle.putInt("smoothing_mode_state", MaxxDefines.SMOOTHING_MODE_STATE_END);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SMOOTHING, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Request-only. An answer arriving as MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP would reach
	 * CurrentAppChangeListener.
	 */
	public void GetMaxxSenseCurrentApp(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_CURRENT_APP, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Sets a single tag for the given output mode and sound mode.
	 */
	public void SetTag(boolean bSync, int tag, int outputMode, int soundMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("tag", tag);
            	e_Bundle.putInt("output_mode", outputMode);
            	e_Bundle.putInt("sound_mode", soundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_TAG, e_Bundle, bSync);
            }
        }
	}

	/**
	 * The enabled tag goes under "tag", the key SetTag uses, and the tag to disable goes under
	 * tag_disable, so the service can switch both in one message.
	 */
	public void SetTagEx(boolean bSync, int tagDisable, int tagEnable, int outputMode, int soundMode)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);
            	e_Bundle.putInt("tag_disable", tagDisable);
            	e_Bundle.putInt("tag", tagEnable);
            	e_Bundle.putInt("output_mode", outputMode);
            	e_Bundle.putInt("sound_mode", soundMode);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_SET_TAG_EX, e_Bundle, bSync);
            }
        }
	}

	/**
	 * An answer under MSG_TO_GUI_UPDATE_TAG would reach TagChangeListener.
	 */
	public void GetTag(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_TAG, e_Bundle, bSync);
            }
        }
	}

	/**
	 * An answer under MSG_TO_GUI_UPDATE_SUPPORTED_TAG would reach SupportedTagUpdateListener.
	 */
	public void GetSupportedTag(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_SUPPORTED_TAG, e_Bundle, bSync);
            }
        }
	}

	/**
	 * An answer would arrive as MSG_TO_GUI_UPDATE_SUPPORTED_OUTPUT_MODE_NAMES, with a count and
	 * two arrays.
	 */
	public void GetSupportedOutputModeNames(boolean bSync)
	{
		MaxxLogger.Debug("Function Entry");

        synchronized (mSyncFunction)
        {
            if (mOutMessenger != null)
            {
            	Bundle e_Bundle = new Bundle();
	        	e_Bundle.putString("alg_type", mAlgType);

	            SendCommand(MaxxDefines.MSG_TO_SERVICE_GET_SUPPORTED_OUTPUT_MODE_NAMES, e_Bundle, bSync);
            }
        }
	}

	/**
	 * Runs on InboundHandler's thread. It is protected so subclasses can extend the dispatch, and
	 * it first offers the message to mMessageListener.
	 */
	protected void HandleMessage(Message msg)
	{
		// When no MessageListener is set, or it returns false, the built-in switch below handles
		// the message.
		if ((null != mMessageListener) && (true == mMessageListener.HandleMessage(msg)))
		{
			MaxxLogger.Debug("Custom MSG handled by client - " + msg.what);
		}
		else
		{
			switch (msg.what)
			{
				case MaxxDefines.MSG_TO_GUI_UPDATE_ENABLED:
				{
					if (null != mEnableStateChangeListener)
					{
						// getData returns an empty Bundle when the message has none, so a missing
						// "enabled" key reads as false here.
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						boolean bEnabled = e_Bundle.getBoolean("enabled");

						mEnableStateChangeListener.OnEnableChanged(bEnabled);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_DATA_SET:
				{
					MaxxLogger.Debug("MSG_TO_GUI_UPDATE_DATA_SET");

					Bundle e_Bundle = msg.getData();

					// Unbundle message
					int nParameterCount = e_Bundle.getInt("param_count");
					// These arrays can be null when the keys are absent. In that case they are
					// passed to the listener only when param_count is above zero.
					int[] anParameters = e_Bundle.getIntArray("param_array");
					double[] adValues = e_Bundle.getDoubleArray("value_array");
					// Missing mode keys read back as MODE_CURRENT, the same value RequestUpdateClient
					// sends to mean "no specific mode". A missing tag reads back as NO_TAG, and a missing
					// custom string reads back as "".
					int nOutputMode = e_Bundle.getInt("output_mode", MaxxDefines.MODE_CURRENT);
					int nBaseOutputMode = e_Bundle.getInt("base_output_mode", MaxxDefines.MODE_CURRENT);
					String sCustomOutputModeString = e_Bundle.getString("custom_output_mode_string", "");
					int nSoundMode = e_Bundle.getInt("sound_mode", MaxxDefines.MODE_CURRENT);
					int tag = e_Bundle.getInt("tag", MaxxDefines.NO_TAG);

					MaxxLogger.Debug("MSG_TO_GUI_UPDATE_DATA_SET - nBaseOutputMode/nOutputMode=" + nBaseOutputMode + "/" + nOutputMode);

					if (null != mBlueToothDeviceUpdateListener)
	            	{
	        			// The Bluetooth flag is derived from the base output mode, not from the
	        			// reported output mode. For example, a Bluetooth base with another output mode
	        			// still reports true, together with the custom device string.
	        			mBlueToothDeviceUpdateListener.OnBlueToothDeviceUpdated(MaxxDefines.OUTPUTMODE_BLUETOOTH == nBaseOutputMode, sCustomOutputModeString);
	            	}

	    			// The listeners in this case fire in a fixed order: Bluetooth, output mode,
	    			// sound mode, tag, then parameters. Each one fires independently of the
	    			// others.
	    			if (null != mOutputModeChangeListener)
					{
	    				mOutputModeChangeListener.OnOutputModeChanged(nOutputMode);
					}

	    			if (null != mSoundModeChangeListener)
	    			{
	    				mSoundModeChangeListener.OnSoundModeChanged(nSoundMode);
	    			}

	    			if (null != mTagChangeListener)
	    			{
	    				mTagChangeListener.OnTagChanged(tag);
	    			}

	    			// For example, an update with param_count 0 still reports the modes and the
	    			// tag but skips the parameters callback.
	    			if ((null != mParametersChangeListener) && (nParameterCount > 0))
					{
	    				mParametersChangeListener.OnParametersChanged(anParameters, adValues, nOutputMode, nSoundMode, tag);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED:
				{
					if (null != mMaxxSenseEnableChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						boolean bEnabled = e_Bundle.getBoolean("enabled");

						mMaxxSenseEnableChangeListener.OnMaxxSenseEnabledChanged(bEnabled);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_NOTIFICATION_BAR_ENABLED:
				{
					if (null != mNotificationBarEnableChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						boolean bEnabled = e_Bundle.getBoolean("enabled");

						mNotificationBarEnableChangeListener.OnNotificationBarEnableChanged(bEnabled);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_DEFAULT_SOUNDMODE:
				{
					if (null != mMaxxSenseDefaultSoundModeChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						int nSoundMode = e_Bundle.getInt("sound_mode");

						mMaxxSenseDefaultSoundModeChangeListener.OnMaxxSenseDefaultSoundModeChanged(nSoundMode);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP:
				{
					if (null != mCurrentAppChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						e_Bundle.setClassLoader(mContext.getClassLoader());
						MaxxSenseAppInfo appInfo = e_Bundle.getParcelable("maxxsense_app");

						mCurrentAppChangeListener.OnCurrentAppChanged(appInfo);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS:
				{
					if (null != mMaxxSenseAppsChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						e_Bundle.setClassLoader(mContext.getClassLoader());
					    // Each element is cast to MaxxSenseAppInfo and copied in order into a new
					    // ArrayList, so the listener receives its own list.
					    Parcelable[] pa = e_Bundle.getParcelableArray("maxxsense_apps");
					    ArrayList<MaxxSenseAppInfo> appList = new ArrayList<MaxxSenseAppInfo>();
					    for (int i = 0; i < pa.length; i++)
					    {
					    	appList.add((MaxxSenseAppInfo)pa[i]);
					    }

					    mMaxxSenseAppsChangeListener.OnMaxxSenseAppsChanged(appList);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_MPS:
				{
					if (null != mMpsChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						String mps = e_Bundle.getString("mps");

						mMpsChangeListener.OnMpsChanged(mps);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_OCCUR_ERROR:
				{
					if (null != mErrorListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						String errorMessage = e_Bundle.getString("error_string");

						mErrorListener.OnError(errorMessage);
					}
				}
				break;

				// MSG_TO_GUI_UPDATE_TAG reports the tag alone. MSG_TO_GUI_UPDATE_DATA_SET also delivers a
				// tag, through the same listener, so TagChangeListener can fire from either message.
				case MaxxDefines.MSG_TO_GUI_UPDATE_TAG:
				{
					if (null != mTagChangeListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						int nTag = e_Bundle.getInt("tag");

						mTagChangeListener.OnTagChanged(nTag);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_SUPPORTED_TAG:
				{
					MaxxLogger.Debug("MSG_TO_GUI_UPDATE_SUPPORTED_TAG");

					if (null != mSupportedTagUpdateListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						// The supported tag is read from the same "tag" key that carries the
						// current tag in other messages.
						int supportedTag = e_Bundle.getInt("tag");

						mSupportedTagUpdateListener.OnSupportedTagUpdated(supportedTag);
					}
				}
				break;

				case MaxxDefines.MSG_TO_GUI_UPDATE_SUPPORTED_OUTPUT_MODE_NAMES:
				{
					if (null != mSupportedOutputModeNamesUpdateListener)
					{
						Bundle e_Bundle = msg.getData();

						// Unbundle message
						int numOutputModes = e_Bundle.getInt("output_mode_count");
						int[] outputModeValues = e_Bundle.getIntArray("output_mode_values");
						String[] outputModeNames = e_Bundle.getStringArray("output_mode_names");

						mSupportedOutputModeNamesUpdateListener.OnSupportedOutputModeNamesUpdated(numOutputModes, outputModeValues, outputModeNames);
					}
				}
				break;

				// Unknown codes are ignored. Handling them requires MessageListener or a subclass
				// override of HandleMessage.
				default:
					break;
			}
		}
	}

	/**
	 * Replaces any previous listener. Passing null stops delivery of
	 * MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED.
	 */
	public void SetMaxxSenseEnableChangeListener(MaxxSenseEnableChangeListener maxxsenseEnableChangeListener)
	{
		mMaxxSenseEnableChangeListener = maxxsenseEnableChangeListener;
	}

	public void SetNotificationBarEnableChangeListener(NotificationBarEnableChangeListener notificationbarEnableChangeListener)
	{
		mNotificationBarEnableChangeListener = notificationbarEnableChangeListener;
	}

	public void SetMaxxSenseDefaultSoundModeChangeListener(MaxxSenseDefaultSoundModeChangeListener maxxsenseDefaultSoundModeChangeListener)
	{
		mMaxxSenseDefaultSoundModeChangeListener = maxxsenseDefaultSoundModeChangeListener;
	}

	/**
	 * The listener receives a new list for each MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS
	 * message.
	 */
	public void SetMaxxSenseAppsChangeListener(MaxxSenseAppsChangeListener maxxsenseAppsChangeListener)
	{
		mMaxxSenseAppsChangeListener = maxxsenseAppsChangeListener;
	}

	public void SetMpsChangeListener(MpsChangeListener mpsChangeListener)
	{
		mMpsChangeListener = mpsChangeListener;
	}

	public void SetCurrentAppChangeListener(CurrentAppChangeListener currentAppChangeListener)
	{
		mCurrentAppChangeListener = currentAppChangeListener;
	}

	public void SetErrorListener(ErrorListener errorListener)
	{
		mErrorListener = errorListener;
	}

	public void SetBlueToothDeviceUpdateListener(BlueToothDeviceUpdateListener blueToothDeviceUpdateListener)
	{
		mBlueToothDeviceUpdateListener = blueToothDeviceUpdateListener;
	}

	/**
	 * Must be set before the connection completes to be called for it, since onServiceConnected
	 * reads the field once.
	 */
	public void SetServiceConnectListener(ServiceConnectListener serviceConnectListener)
	{
		mServiceConnectListener = serviceConnectListener;
	}

	public void SetEnableStateChangeListener(EnableStateChangeListener enableStateChangeListener)
	{
		mEnableStateChangeListener = enableStateChangeListener;
	}

	public void SetOutputModeChangeListener(OutputModeChangeListener outputModeChangeListener)
	{
		mOutputModeChangeListener = outputModeChangeListener;
	}

	public void SetSoundModeChangeListener(SoundModeChangeListener soundModeChangeListener)
	{
		mSoundModeChangeListener = soundModeChangeListener;
	}

	public void SetParametersChangeListener(ParametersChangeListener parametersChangeListener)
	{
		mParametersChangeListener = parametersChangeListener;
	}

	/**
	 * The listener receives tags from both MSG_TO_GUI_UPDATE_TAG and MSG_TO_GUI_UPDATE_DATA_SET.
	 */
	public void SetTagChangeListener(TagChangeListener tagChangeListener)
	{
		mTagChangeListener = tagChangeListener;
	}

	public void SetSupportedTagUpdateListener(SupportedTagUpdateListener supportedTagUpdateListener)
	{
		mSupportedTagUpdateListener = supportedTagUpdateListener;
	}

	public void SetSupportedOutputModeNamesUpdateListener(SupportedOutputModeNamesUpdateListener supportedOutputModeNamesUpdateListener)
	{
		mSupportedOutputModeNamesUpdateListener = supportedOutputModeNamesUpdateListener;
	}

	/**
	 * The listener sees every inbound message before the built-in handling, including known codes,
	 * and can consume a message by returning true.
	 */
	public void SetMessageListener(MessageListener messageListener)
	{
		mMessageListener = messageListener;
	}
}
