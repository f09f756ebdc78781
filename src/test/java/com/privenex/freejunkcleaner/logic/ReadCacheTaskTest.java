/*
 * Tests ReadCacheTask and CacheReader against one fake installed app that holds a 5000000 cache.
 * The listener built by task() turns each callback into one string in mCalls, so the first test
 * can assert the order: a start line with the installed-app count, one progress line per package,
 * then an end line with the total. It also checks that cancelling right after execute, before the
 * main looper is drained, leaves no callback at all. The second test checks that clear() empties
 * the reader, so a repeat read of the same package does not count it twice.
 */
package com.privenex.freejunkcleaner.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.privenex.freejunkcleaner.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadCacheTaskTest
{
    final List<String> mCalls = new ArrayList<>();

    ReadCacheTask task()
    {
        ReadCacheTask task = new ReadCacheTask(new Handler(Looper.getMainLooper()));
        task.setListener(new ReadCacheTask.Listener()
        {
            public void onReadCachePreStart(int count) { mCalls.add("start " + count); }
            public void onReadCacheProgress(float progress, CacheReader.CacheInfo info, CacheReader reader) { mCalls.add(info.packagename + " " + progress); }
            public void onReadCacheCompleted(CacheReader reader) { mCalls.add("end " + reader.getTotalCache()); }
        });
        return task;
    }

    @Test
    public void reportsEachEntryThenTheEndAndNothingOnceCancelled()
    {
        TestEnv.addInternalVolume();
        TestEnv.installApp("com.example.alpha", "Alpha", 5000000);
        // The expected count is taken from SystemUtil rather than fixed at one, so the assertion
        // holds whatever other packages the environment lists.
        int count = SystemUtil.getInstalledApps(TestEnv.context()).size();
        ReadCacheTask task = task();
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("start " + count, mCalls.get(0));
        assertEquals("end 5000000", mCalls.get(mCalls.size() - 1));
        assertEquals(1, mCalls.stream().filter(c -> c.startsWith("com.example.alpha ")).count());

        mCalls.clear();
        task = task();
        task.execute();
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mCalls.size());
    }

    @Test
    public void readAfterClearHoldsEachCacheOnce()
    {
        TestEnv.addInternalVolume();
        TestEnv.installApp("com.example.alpha", "Alpha", 5000000);
        CacheReader reader = new CacheReader(new Handler(Looper.getMainLooper()));
        reader.readCache("com.example.alpha");
        shadowOf(Looper.getMainLooper()).idle();
        reader.clear();
        reader.readCache("com.example.alpha");
        shadowOf(Looper.getMainLooper()).idle();
        // One entry and 5000000 are expected here, not two entries and 10000000.
        assertEquals(1, reader.getCachedApps().size());
        assertEquals(5000000, reader.getTotalCache());
    }
}
