package com.privenex.freejunkcleaner.utils;

import android.os.Build;

import com.privenex.freejunkcleaner.permission.PermissionManager;

public class FeatureUtil
{
    /**
     * From Android O on, cache sizes are read with usage access.
     */
    public static boolean canReadCache()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PermissionManager.hasUsageStatsPermissionGranted();
    }

    /**
     * This build shows ads.
     */
    public static boolean hasAds()
    {
        return true;
    }
}
