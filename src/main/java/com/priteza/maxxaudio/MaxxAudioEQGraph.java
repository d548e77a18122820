/*
 * Static front end to native EQ graph routines. Each wrapper forwards to its native method unless
 * sIsInEditMode is set. In that case no native method is called: setters do nothing, and getters
 * and both Init overloads return 0. The flag is read on every call, so changing it takes effect at
 * once.
 */
package com.priteza.maxxaudio;

public class MaxxAudioEQGraph {
    /**
     * Public and mutable, and shared by every wrapper. Set it before the first Init if native
     * calls must not be made at all.
     */
    public static boolean sIsInEditMode = false;
 
	public static native void GraphSetEQGain(int n_eq,double f_gain);
	public static native void GraphSetEQFreq(int n_eq,double f_freq);
	public static native void GraphSetEQQ(int n_eq,double q);
	public static native void GraphSetEQState(int n_eq, long s_state);
	public static native int GraphGetEQState(int n_eq);
	public static native void GraphSetEQType(int n_eq,long eq_type);
	public static native int GraphGetEQY(int i_index);
	public static native void GraphGetEQYArray(short[] i_eq);
    public static native int GraphInit(float f_sample_rate,float f_max_g_eq, int f_min_freq, int f_max_freq);
    public static native int GraphInitEx(float f_sample_rate,float f_max_g_eq, int f_min_freq, int f_max_freq, int n_bins, float f_max_g_sys);

	public static int Init(float f_sample_rate,float f_max_g_eq, int f_min_freq, int f_max_freq)
	{
		int nResult = 0;
        if(!sIsInEditMode){nResult = GraphInit(f_sample_rate, f_max_g_eq, f_min_freq, f_max_freq);}
        return nResult;
	}

	/**
	 * Extended overload that adds a bin count and a system gain limit, forwarded to GraphInitEx.
	 */
	public static int Init(float f_sample_rate,float f_max_g_eq, int f_min_freq, int f_max_freq, int n_bins, float f_max_g_sys)
	{
		int nResult = 0;
        if(!sIsInEditMode){nResult = GraphInitEx(f_sample_rate, f_max_g_eq, f_min_freq, f_max_freq, n_bins, f_max_g_sys);}
        return nResult;
	}
	
	public static void SetEQGain(int n_eq,double f_gain)
	{
        if(!sIsInEditMode){GraphSetEQGain(n_eq, f_gain);}
	}

	public static void SetEQFreq(int n_eq,double f_freq)
	{
        if(!sIsInEditMode){GraphSetEQFreq(n_eq, f_freq);}
	}

	public static void SetEQQ(int n_eq,double q)
	{
        if(!sIsInEditMode){GraphSetEQQ(n_eq, q);}
	}

	public static void SetEQState(int n_eq, long s_state)
	{
        if(!sIsInEditMode){GraphSetEQState(n_eq, s_state);}
	}

	/**
	 * Returns 0 in edit mode, which callers cannot tell apart from a native result of 0.
	 */
	public static int GetEQState(int n_eq)
	{
        int retElementValue = 0;
        if(!sIsInEditMode){retElementValue = GraphGetEQState(n_eq);}
        return retElementValue;
	}



	public static void SetEQType(int n_eq,long eq_type)
	{
        if(!sIsInEditMode){GraphSetEQType(n_eq, eq_type);}
	}
	
	public static int GetEQY(int i_index)
	{
        int retElementValue = 0;
        if(!sIsInEditMode){retElementValue = GraphGetEQY(i_index);}
        return retElementValue;
	}

	/**
	 * In edit mode the given array is left untouched.
	 */
	public static void GetEQYArray(short[] i_eq)
	{
        if(!sIsInEditMode){GraphGetEQYArray(i_eq);}
	}
	
}
