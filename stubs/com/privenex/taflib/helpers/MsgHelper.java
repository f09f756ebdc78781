// Stand-in for MsgHelper of com.privenex.taflib, the maker's helper library (not served).
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MsgHelper
{
    /**
     * Callers run on worker threads, so the toast is posted to the main thread.
     */
    public static void toastLong(final Context context, final String msg)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
