// Stand-in for PhoneHelper of com.privenex.taflib, the maker's helper library (not served).
package com.privenex.taflib.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneHelper
{
    public static boolean isCallActive(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
