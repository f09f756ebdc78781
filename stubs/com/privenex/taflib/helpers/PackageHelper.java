// Stand-in for PackageHelper of com.privenex.taflib, the maker's helper library (not served): reads the PackageManager.
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class PackageHelper
{
    /**
     * The package name stands for an app that is not installed.
     */
    public static String getAppLabel(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e)
        {
            return packageName;
        }
    }

    public static Drawable getAppIcon(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e)
        {
            return pm.getDefaultActivityIcon();
        }
    }
}
