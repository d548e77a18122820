package com.priteza.maxxclientbase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.priteza.maxxutil.MaxxConf;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxLogger;

/**
 * Base activity for SDK clients: builds the handle and config in onCreate, connects to the service
 * on resume and disconnects on pause, so the connection is held only while the activity is in the
 * foreground.
 */
public abstract class MaxxServiceClientActivity extends Activity implements
        MaxxHandle.EnableStateChangeListener, MaxxHandle.MessageListener, MaxxHandle.OutputModeChangeListener,
        MaxxHandle.ParametersChangeListener, MaxxHandle.SoundModeChangeListener, MaxxHandle.TagChangeListener {

    /**
     * Value returned by GetAllTags(); it is kept distinct from the starting tag NO_TAG.
     */
    private static final int DEF_ALL_TAG = -1;

    /**
     * A reference to the SDK handle object. This object is the central interface
     * for using the SDK.
     */
    protected MaxxHandle mMaxxHandle;

    /**
     * A place to keep track of the current output mode in order to minimize redraw.
     */
    private int         m_nOutputMode = MaxxDefines.MODE_NULL;

    /**
     * A place to keep track of the current sound mode in order to minimize redraw.
     */
    private int         m_nSoundMode = MaxxDefines.MODE_NULL;

    /**
     * Starts at NO_TAG and is replaced by each OnTagChanged broadcast or by SetTag.
     */
    private int         mTag = MaxxDefines.NO_TAG;

    protected MaxxConf  mConf;

    /**
     * Only records the tag; subclasses that need to react must override this and call super to
     * keep GetTag() current.
     */
    @Override
    public void OnTagChanged(int tag) {
        mTag = tag;
    }

    protected int GetSoundMode() {
        return m_nSoundMode;
    }

    protected void SetSoundMode(int nSoundMode) {
        m_nSoundMode = nSoundMode;
    }

    protected int GetOutputMode() {
        return m_nOutputMode;
    }

    protected void SetOutputMode(int nOutputMode) {
        m_nOutputMode = nOutputMode;
    }

    protected int GetTag() {
        return mTag;
    }

    protected int GetAllTags() {
        return DEF_ALL_TAG;
    }

    protected void SetTag(int tag) {
        mTag = tag;
    }

    /**
     * Called when the activity starts up. Do activity initialization.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaxxLogger.Debug("Function Entry");
        super.onCreate(savedInstanceState);

        /* Retrieve the configuration block */
        mConf = new MaxxConf(getApplicationContext());

        // Create MaxxHandle
        mMaxxHandle = new MaxxHandle(this);

        // Register us to receive broadcast changes
        mMaxxHandle.SetOutputModeChangeListener(this);
        // All listeners are registered before onStart and onResume run, so broadcasts that arrive
        // after connecting reach this activity.
        mMaxxHandle.SetSoundModeChangeListener(this);
        mMaxxHandle.SetParametersChangeListener(this);
        mMaxxHandle.SetEnableStateChangeListener(this);
        mMaxxHandle.SetTagChangeListener(this);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {
        MaxxLogger.Debug("Function Entry");
        super.onStart();

        /* Throw exception if a derived class has not called SetAlgType */
        if( mMaxxHandle.GetAlgType() == null ) {
            // The trace is printed before throwing so it reaches the log even if the crash itself
            // is reported elsewhere.
            RuntimeException e = new RuntimeException("derived class must call SetAlgType() in onCreate()");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Called when the activity resumes. This better be after onCreate().
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A failed connection is only logged; the activity keeps running without the service.
        if (!mMaxxHandle.connectService())
        {
            MaxxLogger.Error("Service connection failed");
        }
        else
        {
            MaxxLogger.Debug("Service connection successful");
        }
    }

    /**
     * Called when the User Interface is no longer responsive to user actions.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with connectService in onResume, so each resume/pause cycle opens and closes
        // exactly one connection.
        mMaxxHandle.disconnectService();
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        MaxxLogger.Debug("Function Entry");
        super.onStop();
    }

    /**
     * Returns false, meaning the message is not handled; subclasses override this to consume
     * messages.
     */
    @Override
    public boolean HandleMessage(Message msg) {
        return false;
    }

    @Override
    public abstract void OnEnableChanged(boolean newState);
    @Override
    public abstract void OnParametersChanged(int[] parameters, double[] values, int outputMode, int soundMode, int tag);
    @Override
    public abstract void OnOutputModeChanged(int nOutputMode);
    @Override
    public abstract void OnSoundModeChanged(int nSoundMode);
}
