/*
 * Collects per-package cache sizes on a handler's thread and keeps running totals. readCache posts
 * a read that uses StorageStatsManager on Android 8 and later, and the hidden getPackageSizeInfo
 * method through reflection before that. Either path ends in add(), which keeps the first entry
 * for each package. add() counts an entry toward the total and the user or system list only above
 * a size threshold. Each new entry is also reported through the onNewItemAdded hook, posted to the
 * same handler with its index.
 */
package com.privenex.freejunkcleaner.logic;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.RequiresApi;

import com.privenex.freejunkcleaner.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.IndexedHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CacheReader
{
    public static String TAG = CacheReader.class.getSimpleName();


    /**
     * In bytes. Entries at or below it stay in mApps but are left out of the total and the cached
     * lists. For example, 3,000,001 bytes counts and 3,000,000 does not.
     */
    long CACHE_SIZE_THRESHOLD = 3000000;


    private Context mContext = App.getContext();
    private Handler mHandler;

    /**
     * Keyed by package name; holds every package read, including those below the threshold.
     */
    private IndexedHashMap<String, CacheInfo> mApps =
            new  IndexedHashMap<>();

    /**
     * Sum of the sizes of entries above the threshold only.
     */
    private long mTotalCache;
    private List<CacheInfo> mCachedUserApps;
    private List<CacheInfo> mCachedSystemApps;



    public CacheReader(Handler handler)
    {
        mHandler = handler;
        mTotalCache=0;
        mCachedUserApps = new ArrayList<>();
        mCachedSystemApps = new ArrayList<>();
    }


    /**
     * Returns at once. The entry is added later on the handler's thread, where the stats callback
     * of the legacy path posts it too.
     */
    public void readCache(final String app)
    {
        LogHelper.log(TAG,"readCache "+app);
        mHandler.post(new Runnable(){
            @Override
            public void run()
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    readAppCacheImpl(app);
                }else
                {
                    readAppCacheLegacyImpl(app);
                }

            }
        });

    }


    /**
     * Builds a new list on each call, so a caller's changes do not touch the reader.
     */
    public List<CacheInfo> getCacheInfoList()
    {
        return  new ArrayList<>( mApps.values());
    }

    /**
     * Reads already posted to the handler can still add entries after a clear.
     */
    public void clear()
    {
        mApps.clear();
        mCachedUserApps.clear();
        mCachedSystemApps.clear();
        mTotalCache=0;
    }

    public int getAppsCount()
    {
        return mApps.size();
    }


    public void add(CacheInfo ci)
    {
        LogHelper.log(TAG,"add cacheinfo packagename  "+ci.packagename);
        LogHelper.log(TAG,"add cacheinfo size  "+ci.size);

        // The first entry for a package wins. Later ones, including the size-0 fallback in
        // readAppCacheImpl, are ignored.
        if(mApps.containsKey(ci.packagename))
        {
            return;
        }


        if(ci.size > CACHE_SIZE_THRESHOLD) {

            mTotalCache += ci.size;

            if(ci.isSystem)
            {
                mCachedSystemApps.add(ci);
            }else
            {
                mCachedUserApps.add(ci);
            }
        }


        mApps.put(ci.packagename,ci);
        // The index is the entry's position by count, size minus one after the put; for example, 0
        // for the first package.
        notifyNewItem(ci,mApps.size()-1);
    }

    public long getTotalCache()
    {
        return mTotalCache;
    }

    /**
     * Empty by default. It is called on the handler's thread after each new entry.
     */
    protected void onNewItemAdded(CacheInfo entry, int index)
    {
    }

    private void notifyNewItem(final CacheInfo ci, final int index)
    {
        mHandler.post(new Runnable(){
            public void run()
            {
                onNewItemAdded(ci, index);
            }
        });
    }

    public List<CacheInfo> getCachedApps()
    {
        List<CacheInfo> caches = new ArrayList<>();
        caches.addAll(mCachedUserApps);
        caches.addAll(mCachedSystemApps);
        return caches;
    }

    /**
     * Returns the reader's own list, so the caller sees later additions, and the caller's changes
     * alter the reader's state.
     */
    public List<CacheInfo> getCachedUserApps()
    {
        return mCachedUserApps;
    }
    public List<CacheInfo> getCachedSystemApps()
    {
        return mCachedSystemApps;
    }


    /**
     * A package flagged FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP counts as a system app. If the
     * lookup fails, the package is treated as a user app.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void readAppCacheImpl(String packageName)
    {

        // Check whether the package is a system app, then read its cache size
        // on every storage volume.
        final PackageManager pm = mContext.getPackageManager();

        boolean isSystemApp = false;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                isSystemApp = true;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }


        try
        {
                StorageStatsManager stManager = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager sm = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> list = sm.getStorageVolumes();


                    for(StorageVolume vol : list)
                    {

                        try {
                            String uuidStr = vol.getUuid();
                            // A volume with a null UUID string is queried as
                            // StorageManager.UUID_DEFAULT.
                            UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);

                            // A failure on one volume is logged, and the remaining volumes are
                            // still tried.
                            StorageStats stats = stManager.queryStatsForPackage(uuid, packageName, android.os.Process.myUserHandle());
                            final long cacheSize =  stats.getCacheBytes();

                            // Since add() ignores repeats, the first volume that answers sets the
                            // package's size.
                            add(new CacheInfo(packageName, cacheSize, isSystemApp));
                        }catch (Exception e)
                        {
                            LogHelper.logx(e);
                        }
                    }

                    // A package that no volume could read is recorded with size 0, as below;
                    // add() keeps an entry that a volume gave.
                    add(new CacheInfo(packageName, 0, isSystemApp));
        } catch (Exception e)
        {
            LogHelper.logx(e);
            // If the storage services themselves fail, the package is still recorded with size 0,
            // so it gets an entry.
            add(new CacheInfo(packageName, 0, isSystemApp));
        }
    }

    /**
     * Used below Android 8. The stats arrive later through the observer callback rather than on
     * return from invoke.
     */
    private void readAppCacheLegacyImpl(final String packageName)
    {
                 boolean isSystemApp = false;
        final PackageManager pm = mContext.getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                isSystemApp = true;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }

                // Method getPackageSizeInfo in PackageManager is hidden
                // Using introspection to access it
                try
                {
                    final boolean finalIsSystemApp = isSystemApp;
                    // get the pm class and parse
                    Class pmCls = pm.getClass();
                    // Lookup and invocation failures go to the catch below, which records size 0.
                    final Method method = pmCls.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    method.invoke(pm, packageName, new IPackageStatsObserver.Stub(){

                        public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded)
                                throws RemoteException
                        {
                            // get the cache size
                            final long cacheSize = pStats.cacheSize;

                            // update the entry on the handler's thread, as the other reads do
                            mHandler.post(new Runnable(){
                                public void run()
                                {
                                    // Internal and external cache are summed. For example,
                                    // 2,000,000 + 1,500,000 = 3,500,000 bytes passes the threshold
                                    // although neither part does alone. The key is the package
                                    // name reported in the stats.
                                    add(new CacheInfo(pStats.packageName, cacheSize+pStats.externalCacheSize, finalIsSystemApp));
                                }
                            });

                        }

                    });

                }catch (Exception e)
                {
                    LogHelper.logx(e);
                    add(new CacheInfo(packageName, 0,isSystemApp));
                }


    }

    /**
     * One package's cache reading. appName is looked up from the package label at construction.
     */
    public static class CacheInfo
    {
        public String packagename = "";
        public long size = 0;
        public String appName;
        public boolean isSystem=false;

        /**
         * This constructor leaves isSystem false.
         */
        public CacheInfo(String packageName, long cacheSize)
        {
            packagename = packageName;
            size = cacheSize;
            appName = PackageHelper.getAppLabel(App.getContext(),packagename);
        }

        public CacheInfo(String packageName, long cacheSize, boolean isSystemApp)
        {
            packagename = packageName;
            size = cacheSize;
            isSystem = isSystemApp;
            appName = PackageHelper.getAppLabel(App.getContext(),packagename);
        }

    }



}
