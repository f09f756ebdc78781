/*
 * Lists the package names of the installed applications in the order the package manager returns
 * them.
 */
package com.privenex.freejunkcleaner.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil
{
    /**
     * The package names of the installed apps.
     */
    public static List<String> getInstalledApps(Context context)
    {
        List<String> apps = new ArrayList<>();
        // Flags 0 asks for no extra metadata, and only the package name is kept from each entry.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
        {
            apps.add(info.packageName);
        }
        return apps;
    }
}
