package com.privenex.freejunkcleaner.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;

import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.logic.AppAccessibilityService43;

public class Util
{
    /**
     * From Android S on, apps may not broadcast the close of system dialogs: the accessibility service
     * closes the shade.
     */
    public static void closeNotificationPanel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (AppAccessibilityService43.i() != null)
            {
                AppAccessibilityService43.i().performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
            }
        } else
        {
            App.getContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
