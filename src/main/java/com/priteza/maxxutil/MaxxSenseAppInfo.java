/*
 * Carries one app's package name, label and assigned sound mode between processes through
 * Android's Parcelable mechanism. writeToParcel and the private Parcel constructor used by CREATOR
 * must handle the fields in the same order.
 */
package com.priteza.maxxutil;

import android.os.Parcel;
import android.os.Parcelable;

public class MaxxSenseAppInfo implements Parcelable
{
    /**
     * Marks an app with no sound mode assigned; it cannot clash with the SOUNDMODE_* numbers,
     * which start at 0.
     */
    public static final int SOUND_MODE_NOT_DEFINED = -1;
    
    private String mPackageName = "";   // used as id for the app
    private String mLabel = "";         // name of the app
    private int mSoundMode = SOUND_MODE_NOT_DEFINED;


    public String getPackageName()
    {
        return  mPackageName;
    }


    public void setPackageName(String package_name)
    {
        mPackageName = package_name;
    }


    public String getLabel()
    {
        return  mLabel;
    }


    public void setLabel(String label)
    {
        mLabel = label;
    }


    public int getSoundMode()
    {
        return  mSoundMode;
    }


    public void setSoundMode(int sound_mode)
    {
        mSoundMode = sound_mode;
    }


    public int describeContents()
    {
        return 0;
    }


    /**
     * Fields are written as string, string, int, and the Parcel constructor reads them back in
     * that exact order, so reordering either side breaks the other.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mPackageName);
        out.writeString(mLabel);
        out.writeInt(mSoundMode);
    }


    public static final Parcelable.Creator<MaxxSenseAppInfo> CREATOR =
        new Parcelable.Creator<MaxxSenseAppInfo>()
        {
            public MaxxSenseAppInfo createFromParcel(Parcel in)
            {
                return new MaxxSenseAppInfo(in);
            }

            public MaxxSenseAppInfo[] newArray(int size)
            {
                return new MaxxSenseAppInfo[size];
            }
        };

    private MaxxSenseAppInfo(Parcel in)
    {
        mPackageName = in.readString();
        mLabel = in.readString();
        mSoundMode = in.readInt();
    }


    public MaxxSenseAppInfo()
    {
    }
}
