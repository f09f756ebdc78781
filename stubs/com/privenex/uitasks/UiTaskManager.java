// Stand-in for UiTaskManager of com.privenex.uitasks, the maker's UI automation library (not served): runs UI
// tasks one after another on the accessibility nodes handed to it.
package com.privenex.uitasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UiTaskManager
{
    public interface TaskListener
    {
        void onTaskCompleted(String packageName, float progress, boolean hasError);
        void onTasksCompleted(boolean hasError, List<UiTask> failedTasks);
        void onAppLockDetected(String packageName);
    }

    /**
     * In milliseconds: a task not done within 15 seconds fails.
     */
    public static long TASK_TIMEOUT_MILLIS = 15000;

    private static Context sContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mIgnoredApps = new HashSet<>();
    private final List<UiTask> mFailedTasks = new ArrayList<>();
    private List<UiTask> mTasks = new ArrayList<>();
    private TaskListener mListener;
    private int mIndex;
    private boolean mRunning;
    private boolean mContinueOnError;

    private final Runnable mTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            finishTask(true);
        }
    };

    /**
     * The application context that the tasks start their screens with, set once as the app starts.
     */
    public static void init(Context appContext)
    {
        sContext = appContext;
    }

    public synchronized void setContinueTaskChainOnError(boolean continueOnError)
    {
        mContinueOnError = continueOnError;
    }

    public synchronized void addIgnoredApp(String packageName)
    {
        mIgnoredApps.add(packageName);
    }

    public synchronized boolean isRunning()
    {
        return mRunning;
    }

    public synchronized void execute(List<UiTask> tasks, TaskListener listener)
    {
        mTasks = new ArrayList<>(tasks);
        mListener = listener;
        mIndex = 0;
        mFailedTasks.clear();
        mRunning = true;
        next();
    }

    public synchronized void onAccessibilityEvent(AccessibilityNodeInfo node)
    {
        if (mRunning && node != null && !mIgnoredApps.contains(String.valueOf(node.getPackageName()))
                && mTasks.get(mIndex).onAccessibilityEvent(node))
        {
            finishTask(false);
        }
    }

    public synchronized void stop()
    {
        mRunning = false;
        mHandler.removeCallbacks(mTimeout);
    }

    public synchronized void release()
    {
        stop();
        mListener = null;
    }

    private synchronized void finishTask(boolean hasError)
    {
        if (!mRunning)
        {
            return;
        }
        mHandler.removeCallbacks(mTimeout);
        UiTask task = mTasks.get(mIndex++);
        if (hasError)
        {
            mFailedTasks.add(task);
        }
        mListener.onTaskCompleted(task.getPackageName(), (float) mIndex / mTasks.size(), hasError);
        if (mRunning)
        {
            next();
        }
    }

    /**
     * Starts the next task, or ends the chain after the last one or, unless told to go on, the first failure.
     */
    private void next()
    {
        if (mIndex < mTasks.size() && (mFailedTasks.isEmpty() || mContinueOnError))
        {
            mHandler.postDelayed(mTimeout, TASK_TIMEOUT_MILLIS);
            mTasks.get(mIndex).start(sContext);
            return;
        }
        mRunning = false;
        mListener.onTasksCompleted(!mFailedTasks.isEmpty(), new ArrayList<>(mFailedTasks));
    }
}
