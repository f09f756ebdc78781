/*
 * Reports whether this app may draw over other apps; below Android M this needs no runtime grant,
 * so the result there is always true.
 */
package com.privenex.freejunkcleaner.permission;

import android.os.Build;
import android.provider.Settings;

import com.privenex.freejunkcleaner.App;

public class OverlayPermission
{
    public static boolean hasOverlayPermissionGranted()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(App.getContext());
    }
}
