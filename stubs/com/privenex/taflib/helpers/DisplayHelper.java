// Stand-in for DisplayHelper of com.privenex.taflib, the maker's helper library (not served).
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.PowerManager;

public class DisplayHelper
{
    public static boolean isScreenOn(Context context)
    {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
