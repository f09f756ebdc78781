/*
 * Sets up the Robolectric world the tests need: apps in the shadow package manager with cache
 * sizes in the shadow storage stats, an internal storage volume, and a shadow that keeps an
 * accessibility service's info. waitFor lets work on the main looper and on background threads run
 * until a test's condition holds.
 */
package com.privenex.freejunkcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: installed apps, their cache sizes and the accessibility connection.
 */
public class TestEnv
{
    public static Application context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs an app; a negative cache size leaves its size unreadable.
     */
    public static void installApp(String packageName, String label, long cacheBytes)
    {
        // Both infos carry the name because the shadow package manager installs by PackageInfo.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = ai;
        shadowOf(context().getPackageManager()).installPackage(pi);
        // A negative size adds no stats entry, so a stats query for that package finds nothing.
        if (cacheBytes >= 0)
        {
            StorageStats stats = new StorageStats();
            stats.cacheBytes = cacheBytes;
            // Stored under the default storage UUID and this process's user.
            shadowOf(context().getSystemService(StorageStatsManager.class))
                    .addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
        }
    }

    public static void addInternalVolume()
    {
        // A volume rooted at /data in the mounted state, for code that looks up internal storage.
        shadowOf(context().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("internal",
                new File("/data"), new File("/data"), "Internal", true, false, true, false, false, 0,
                Process.myUserHandle(), null, null, "mounted"));
    }

    /**
     * Runs the main looper, advancing the clock in small steps, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        // A wall-clock deadline of 10 seconds; the looper's virtual time does not count toward it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            // Advances the looper's clock by 20 ms and runs whatever became due, so delayed posts
            // fire without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                // The short real sleep lets background threads, which the shadow clock does not
                // drive, make progress.
                Thread.sleep(5);
            } catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Keeps the info that the accessibility service sets, as the system's connection does.
     */
    @Implements(AccessibilityService.class)
    public static class ShadowConnectedAccessibilityService extends ShadowAccessibilityService
    {
        /**
         * Starts as an empty info, so a read before the service sets one gives zeros and not null.
         */
        private AccessibilityServiceInfo mInfo = new AccessibilityServiceInfo();

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo()
        {
            return mInfo;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info)
        {
            mInfo = info;
        }
    }
}
