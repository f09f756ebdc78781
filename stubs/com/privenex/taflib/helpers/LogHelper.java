// Stand-in for LogHelper of com.privenex.taflib, the maker's helper library (not served): logs to android.util.Log.
package com.privenex.taflib.helpers;

import android.util.Log;

public class LogHelper
{
    public static void log(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void logx(Throwable e)
    {
        Log.e("LogHelper", Log.getStackTraceString(e));
    }
}
