package com.priteza.maxxutil;

/**
 *
 * Version class represent the version number of the service
 */
public class Version
{
    /**
     * Returns a fixed build identifier string, not a parsed number.
     */
    public static String GetChangeListVersion()
    {
        return "648215";

    }
}
