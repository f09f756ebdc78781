/*
 * Builds the plain notification that a foreground service shows, titled with the app's name. It
 * first makes sure the low-importance channel that the notification is posted to exists.
 */
package com.privenex.freejunkcleaner.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.R;

public class NotificationUtil
{
    /**
     * The channel and the notification must use the same id, so both take it from here.
     */
    static final String CHANNEL_ID = "service";

    /**
     * The notification that AppService runs in the foreground with.
     */
    public static Notification buildEmptyNotification()
    {
        Context context = App.getContext();
        // Channels exist only from Android O on, and earlier builders ignore the id. Creating a
        // channel whose id already exists does not fail, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_junk_full)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }
}
