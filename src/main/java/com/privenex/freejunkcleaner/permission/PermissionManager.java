/*
 * Checks the app-op behind usage access for this app's own uid and package.
 */
package com.privenex.freejunkcleaner.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.privenex.freejunkcleaner.App;

public class PermissionManager
{
    /**
     * Usage access: the usage stats app-op is allowed for this app.
     */
    public static boolean hasUsageStatsPermissionGranted()
    {
        Context context = App.getContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and MODE_IGNORED both read as not granted. The
        // no-throw variant returns an error mode instead of throwing.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
