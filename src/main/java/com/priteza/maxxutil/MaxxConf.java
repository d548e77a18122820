/*
 * Loads one configuration ini at construction, trying the vendor path, then the system path, then
 * the APK assets, and keeps the first reader that is built without an IOException. The getters
 * fall back to the given default or to empty containers when nothing was loaded, so callers can
 * use them without first checking isLoaded.
 */
package com.priteza.maxxutil;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class MaxxConf {

    private static final String INI_FILE_EXT     = ".ini";
    private static final String INI_SYSTEM_ETC   = "/system/etc/";
    private static final String INI_VENDOR_ETC  = "/vendor/etc/";
    /**
     * Resolves to "maxx_conf.ini", which is used both as the file name under each etc directory
     * and as the asset name.
     */
    private static final String INI_LOCAL_FILE   = "maxx_conf" + INI_FILE_EXT;

    /**
     * A reference to the MaxxFXIniReader object which manages the ini block.
     */
    private MaxxFXIniReader    m_iniReader;

    /**
     * In the shown code this is used only to reach the assets for the last fallback.
     */
    private Context mContext;

    public MaxxConf(Context context) {
        mContext = context;
        LoadIniPreferences();
    }

    /**
     * Loads ini values either from <b>/vendor/etc/maxx_conf.ini</b>,
     * <b>/system/etc/maxx_conf.ini</b> or the APK assets
     */
    private void LoadIniPreferences() {

        MaxxLogger.Debug("Entry point");

        try {

            // An IOException here, such as a missing vendor file, moves on to the system path;
            // other exception types are not caught and leave the constructor.
            m_iniReader = new MaxxFXIniReader(INI_VENDOR_ETC + INI_LOCAL_FILE);
            MaxxLogger.Debug("Configuration file \"" + INI_VENDOR_ETC + INI_LOCAL_FILE + "\" found");

        } catch (IOException exception) {

            try {

                m_iniReader = new MaxxFXIniReader(INI_SYSTEM_ETC + INI_LOCAL_FILE);
                MaxxLogger.Debug("Configuration file \"" + INI_SYSTEM_ETC + INI_LOCAL_FILE + "\" found");

            } catch (IOException exception2) {

                InputStream inputStream;
                AssetManager assetManager;

                assetManager = mContext.getAssets();
                try {
                    inputStream = assetManager.open(INI_LOCAL_FILE, AssetManager.ACCESS_BUFFER);
                    m_iniReader = new MaxxFXIniReader(inputStream);
                    MaxxLogger.Debug("Configuration file \"" + INI_LOCAL_FILE +  "\" found in APK asset folder");
                } catch (IOException exception3) {
                    // With all three sources failed, m_iniReader stays null and every getter below
                    // returns its fallback.
                    MaxxLogger.Debug("Configuration file \"" + INI_LOCAL_FILE + "\" not found");
                }
            }
        }
    }

    public boolean isLoaded() {
        return m_iniReader != null;
    }

    public MaxxFXIniReader getIniReader() {
        return m_iniReader;
    }

    public String getValue(String sectionString, String variableString, String defaultString) {
        // Returns defaultString unchanged when no file was loaded; otherwise the reader decides
        // what to return.
        return m_iniReader != null ? m_iniReader.getValue(sectionString, variableString, defaultString) : defaultString;
    }

    public Properties getProperties(String string) {
        return m_iniReader == null ? new Properties() : m_iniReader.getProperties(string);
    }

    public Map<String, Properties> getSections() {
        return m_iniReader == null ? new Hashtable<String, Properties>() : m_iniReader.getSections();
    }
}
