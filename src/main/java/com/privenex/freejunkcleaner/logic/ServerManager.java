/*
 * Turns UI requests into intents for AppService. A start carries the package names to clean, a
 * stop carries only its action, and both go through one helper that uses a foreground start on
 * newer Android. The check and the two toast methods let callers test for cache access before
 * starting and explain a refusal.
 */
package com.privenex.freejunkcleaner.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.utils.FeatureUtil;
import com.privenex.taflib.helpers.MsgHelper;

import java.util.List;

/**
 * Sends commands to AppService and tells the user what a clean pass lacks.
 */
public class ServerManager
{
    public static void cleanApps(List<String> packages)
    {
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_CLEAN_APPS);
        // Extras hold arrays, not lists, so the names are copied into a String array; an empty
        // list gives an empty array.
        intent.putExtra(AppService.ARG_APPS, packages.toArray(new String[0]));
        startService(intent);
    }

    public static void stopActions()
    {
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_STOP_ACTIONS);
        startService(intent);
    }

    /**
     * A pass reads caches, so it starts only when they can be read.
     */
    public static boolean hasStartConditions()
    {
        return FeatureUtil.canReadCache();
    }

    public static void alertStartConstraints(Context context)
    {
        // A long toast needs no activity, so any context will do.
        MsgHelper.toastLong(context, context.getString(R.string.msg_grantUsageAccess));
    }

    public static void alertAccessibilityError(Context context)
    {
        MsgHelper.toastLong(context, context.getString(R.string.msg_enableAccessibility));
    }

    /**
     * From Android O on, a background app has to start a service as a foreground service, and that
     * service must then call startForeground soon after.
     */
    private static void startService(Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            App.getContext().startForegroundService(intent);
        } else
        {
            App.getContext().startService(intent);
        }
    }
}
