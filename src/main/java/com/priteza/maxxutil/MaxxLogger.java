package com.priteza.maxxutil;

import android.util.Log;

/**
 * Log front for all MaxxAudio packages. Each line starts with the class and method that logged it,
 * so a bare "Function Entry" still tells where it came from.
 */
public class MaxxLogger
{
    private static final String TAG = "MaxxAudio";

    public static void Debug(String message)
    {
        Log.d(TAG, Caller() + message);
    }

    public static void Info(String message)
    {
        Log.i(TAG, Caller() + message);
    }

    public static void Warning(String message)
    {
        Log.w(TAG, Caller() + message);
    }

    public static void Error(String message)
    {
        Log.e(TAG, Caller() + message);
    }

    public static void Error(Throwable exception)
    {
        // The exception's text goes into the message and the throwable itself carries the stack
        // trace.
        Log.e(TAG, Caller() + exception, exception);
    }

    /**
     * The stack holds getStackTrace, Caller and the logging method before the caller we want.
     */
    private static String Caller()
    {
        // The fixed depth holds only when a public method here calls Caller directly. Any extra
        // helper in between shifts the frame.
        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        String className = element.getClassName();

        // With no dot, lastIndexOf gives -1 and the whole name is kept, e.g. "EQView.onDraw: ".
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + ": ";
    }
}
