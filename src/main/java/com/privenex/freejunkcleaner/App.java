package com.privenex.freejunkcleaner;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.privenex.uitasks.UiTaskManager;

/**
 * The application. It keeps itself and the app's settings in static fields for classes without a context.
 */
public class App extends Application
{
    private static App sInstance;
    private static Settings sSettings;

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        sSettings = new Settings(this);
        UiTaskManager.init(this);
    }

    public static Context getContext()
    {
        return sInstance;
    }

    /**
     * The app has no language setting, so this is the app's own context.
     */
    public static Context getLocalizedContext()
    {
        return sInstance;
    }

    public static Settings settings()
    {
        return sSettings;
    }

    /**
     * The app's settings, kept in SharedPreferences.
     */
    public static class Settings
    {
        private static final String KEY_SELECT_ALL_APPS = "selectAllApps";
        private static final String KEY_REFRESH_DASHBOARD = "refreshDashboard";

        private final SharedPreferences mPrefs;

        Settings(Context context)
        {
            mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }

        public boolean getSelectAllApps()
        {
            return mPrefs.getBoolean(KEY_SELECT_ALL_APPS, true);
        }

        public void setSelectAllApps(boolean selectAll)
        {
            mPrefs.edit().putBoolean(KEY_SELECT_ALL_APPS, selectAll).apply();
        }

        public boolean getRefreshDashboard()
        {
            return mPrefs.getBoolean(KEY_REFRESH_DASHBOARD, false);
        }

        public void setRefreshDashboard(boolean refresh)
        {
            mPrefs.edit().putBoolean(KEY_REFRESH_DASHBOARD, refresh).apply();
        }
    }
}
