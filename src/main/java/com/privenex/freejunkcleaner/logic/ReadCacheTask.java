/*
 * One execute() posts a single job to the handler. That job lists the installed packages, starts
 * one cache read per package on a CacheReader bound to the same handler, and then queues the
 * completion notice behind those reads. The listener hears the package count first, then each
 * entry with its share of the total, then the finished reader. cancel() and a null listener both
 * silence later callbacks because each callback checks them; the flag gates only the callbacks.
 */
package com.privenex.freejunkcleaner.logic;

import android.os.Handler;

import com.privenex.freejunkcleaner.App;

import java.util.List;

/**
 * Reads the cache size of every installed app through a CacheReader on the given handler's thread and
 * reports each entry and the end to its listener.
 */
public class ReadCacheTask
{
    public interface Listener
    {
        void onReadCachePreStart(int count);
        void onReadCacheProgress(float progress, CacheReader.CacheInfo cacheInfo, CacheReader cacheReader);
        void onReadCacheCompleted(CacheReader cacheReader);
    }

    private final Handler mHandler;
    /**
     * Volatile because setListener and cancel may be called from a thread other than the
     * handler's. Each callback reads the field once into a local, so a null set between the check
     * and the call cannot break it.
     */
    private volatile Listener mListener;
    private volatile boolean mCancelled;

    public ReadCacheTask(Handler handler)
    {
        mHandler = handler;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public void cancel(boolean mayInterruptIfRunning)
    {
        mCancelled = true;
    }

    public void execute()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the handler's thread, so the list is taken when the job starts, not when
                // execute() is called.
                final List<String> apps = SystemUtil.getInstalledApps(App.getContext());
                final CacheReader reader = new CacheReader(mHandler)
                {
                    @Override
                    protected void onNewItemAdded(CacheInfo entry, int index)
                    {
                        Listener listener = mListener;
                        if (!mCancelled && listener != null)
                        {
                            // The index counts from 0, so with 4 packages the second entry (index
                            // 1) reports 2 / 4 = 0.5 and the last reports 1.0.
                            listener.onReadCacheProgress((index + 1) / (float) apps.size(), entry, this);
                        }
                    }
                };

                Listener listener = mListener;
                // Checked once before anything is reported; if the task is cancelled or has no
                // listener here, no read is started.
                if (mCancelled || listener == null)
                {
                    return;
                }
                // This is the number of installed packages, not the number of entries the reader
                // will report.
                listener.onReadCachePreStart(apps.size());
                for (String app : apps)
                {
                    reader.readCache(app);
                }

                // Each read runs in turn after this and posts its entry's notice, so the end is posted
                // twice to come after those notices.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Listener listener = mListener;
                                if (!mCancelled && listener != null)
                                {
                                    listener.onReadCacheCompleted(reader);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
