/*
 * Clears the app cache of a list of packages by running UI tasks while a full-screen wait overlay
 * is shown. With no target packages, start() first runs ReadCacheTask, and onReadCacheCompleted()
 * builds the list from apps that report a cache, minus the exception list. startClearingCache()
 * shows the overlay, and its onShown callback starts one ClearCacheTask per package and pushes
 * progress to it. The run ends in onCloseOverlay(), after all tasks finish or when the user closes
 * the overlay, and onStopped() then tears down the listener, overlay and task manager.
 */
package com.privenex.freejunkcleaner.logic.actions;

import android.content.Context;
import android.os.Handler;

import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.db.AppEntity;
import com.privenex.freejunkcleaner.db.ExceptionAppDB;
import com.privenex.freejunkcleaner.logic.AppAccessibilityService43;
import com.privenex.freejunkcleaner.logic.AppService;
import com.privenex.freejunkcleaner.logic.CacheReader;
import com.privenex.freejunkcleaner.logic.ReadCacheTask;
import com.privenex.freejunkcleaner.logic.SystemUtil;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.UiTaskManager;
import com.privenex.uitasks.UiTaskOverlay;
import com.privenex.uitasks.clearCache.ClearCacheTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClearCacheAction extends Action implements ReadCacheTask.Listener
{
    public static String TAG = "ClearCacheAction";

    /**
     * Excluded from clearing in startTasks() and hidden from the progress label.
     */
    String SETTINGS_PACKAGE =  "com.android.settings";

    OverlayWaitScreen mOverlayWaitScreen;
    List<String> mApps ;
    ReadCacheTask mReadCacheTask;
    UiTaskManager mUiTaskManager;
    boolean mShowResult;

    /**
     * Hides Action.mHandler. The closing steps below are posted on this handler, which is bound to
     * the constructing thread's Looper.
     */
    Handler mHandler;
    public ClearCacheAction(Context context, Context overlayContext, ActionManager actionManager, List<String> targetApps)
    {
        super(actionManager);

        mContext = context;

        // Copy-on-write, so the loop in startTasks() iterates a snapshot while callbacks clear,
        // add or remove entries.
        mApps = new CopyOnWriteArrayList<>();
        // 30 × 60 × 1000 = 1,800,000 ms, replacing the 20 s default used by waitForCompletion().
        mTimeout = 30 * 60 * 1000;
        mShowResult = false;
        mHandler = new Handler();
        mReadCacheTask = new ReadCacheTask( mHandler);
        mReadCacheTask.setListener(this);

        if ( targetApps !=null)
        {
            mApps.addAll(targetApps);
        }

        mOverlayWaitScreen = new OverlayWaitScreen(context, overlayContext);
    }

    @Override
    public void onReadCachePreStart(int count) { }

    @Override
    public void onReadCacheProgress(float progress, CacheReader.CacheInfo cacheInfo, CacheReader cacheReader)
    {
    }

    @Override
    public void onReadCacheCompleted(CacheReader cacheReader)
    {
        LogHelper.log(TAG, "onReadCacheCompleted ");
        try
        {
            // fill mApps with apps that contain a cache
            mApps.clear();
            LogHelper.log(TAG, "getCachedApps count " + cacheReader.getCachedApps().size());
            for ( CacheReader.CacheInfo cacheInfo : cacheReader.getCachedApps()  )
            {
                mApps.add(cacheInfo.packagename);
            }

           // cache couldn't be measured: fall back to all installed apps
           if (mApps.isEmpty() && cacheReader.getTotalCache() < 0 )
           {
               mApps.addAll(SystemUtil.getInstalledApps(mContext));
           }

           // remove exception apps
           List<AppEntity> excludedApps =  ExceptionAppDB.getAll();
           // Exception apps are filtered only on this read path; explicit target lists are used as
           // given. Removing a package that is not listed does nothing.
           for (AppEntity app : excludedApps)
           {
               mApps.remove(app.getPackage());
           }

           startClearingCache();
        }catch (Exception e)
        {
            // A failure here is only logged: clearing never starts and the action is left running
            // with no overlay.
            LogHelper.logx(e);
        }
    }

    synchronized
    public boolean execute(boolean showResult)
    {
        mShowResult = showResult;
       // Stored before starting, so onCloseOverlay() reads the flag for this run.
       return super.execute();

    }

    @Override
    protected boolean onExecute()
    {
        return start();
    }

    @Override
    protected void onStopped()
    {
        LogHelper.log(TAG, "onStopped");
        mReadCacheTask.setListener(null);
        // When the overlay is shown, its listeners are removed before hiding, so the hide
        // callbacks no longer reach this action.
        if ( mOverlayWaitScreen.isShown())
        {
            stopTasks();
            mOverlayWaitScreen.hide();
        }

        AppService.disableUiTasking();

        // start() creates the manager; it is released and nulled so a stopped action keeps none.
        mUiTaskManager.release();
        mUiTaskManager = null;
    }

    // ////////////////////
    // /// Private
    // ////////////////////

    private boolean start()
    {
        LogHelper.log(TAG, "start ");

        try {

            mUiTaskManager = new UiTaskManager();

            if (mUiTaskManager.isRunning()){
                mUiTaskManager.stop();
            }

            // Drops listeners from any earlier show, so only the one added in startClearingCache()
            // drives this run.
            mOverlayWaitScreen.removeAllListeners();
            if (mOverlayWaitScreen.isShown())
            {
                mOverlayWaitScreen.hide();
            }

            // With no targets, the list comes from ReadCacheTask, whose completion callback
            // continues in onReadCacheCompleted(); otherwise clearing starts at once.
            if (mApps ==null || mApps.isEmpty())
            {
                mReadCacheTask.execute();
            }else
            {
                startClearingCache();
            }

            // True makes Action.execute() mark the action running while the read or overlay show
            // is still pending.
            return true;

        }catch (Exception ex)
        {
            LogHelper.logx(ex);
        }

        return false;
    }

    void startClearingCache()
    {
        if (mApps.isEmpty())
        {
            // An empty list, for example when every cached app is an exception app, ends the
            // action with a toast and no overlay.
            MsgHelper.toastLong(mContext,  mContext.getResources().getString(R.string.msg_nothingToClean));
            onActionCompleted();
            return;
        }

        mOverlayWaitScreen.addListener(new UiTaskOverlay.Listener()
        {
            @Override
            public void onShowFailed()
            {
                LogHelper.log(TAG, "onShowFailed ");
                // Each callback acts only while the action is running, so events arriving after
                // stop() are ignored.
                if (isRunning())
                {
                    onActionCompleted();
                }
            }

            @Override
            public void onShown()
            {
                LogHelper.log(TAG, "onShown ");
                if (isRunning())
                {
                    startTasks();
                }
            }

            @Override
            public void onPreHide()
            {
                LogHelper.log(TAG, "onPreHide ");
                // Hiding the overlay by any other route ends the action. onCloseOverlay() removes
                // these listeners first, so its own hide does not land here.
                if (isRunning())
                {
                    onActionCompleted();
                }
            }

            @Override
            public void onHidden() {}

            @Override
            public void onCloseClicked()
            {
                LogHelper.log(TAG, "onCloseClicked ");
                onCloseOverlay(true);
            }

            @Override
            public void onPreShow() { }

        });

        // Tasks start only from onShown(), once the overlay is on screen.
        mOverlayWaitScreen.show();
    }

    void onCloseOverlay(final boolean userClosed)
    {
        LogHelper.log(TAG, "onCloseOverlay ");
        // Posted, so the closing sequence runs on mHandler's thread whichever thread the task or
        // click callback used.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isRunning())
                {
                    try
                    {
                        stopTasks();

                        // Wait before hiding and completing: 500 ms after the home action, 1000 ms
                        // after opening the result screen.
                        int delay = 500;
                        if ( !mShowResult )
                        {
                            AppAccessibilityService43.performHomeAction();
                        }else
                        {
                            mActionManager.showResult();
                            delay = 1000;
                        }

                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (isRunning()){
                                    if (mOverlayWaitScreen.isShown())
                                        mOverlayWaitScreen.hide();

                                }
                                // Runs even if the action was stopped in the meantime; stop() then
                                // returns early because mRunning is already false.
                                onActionCompleted();
                            }
                        }, delay);

                    }catch (Exception ex){
                        LogHelper.logx(ex);
                        // On failure the action still completes, so onStopped() hides the overlay
                        // and releases the task manager.
                        onActionCompleted();
                    }
                }
            }
        });
    }

    void stopTasks()
    {
        LogHelper.log(TAG, "stopTasks ");
        mOverlayWaitScreen.removeAllListeners();
    }

    void startTasks()
    {
        // Hands the manager to the service that performs the UI tasks; onStopped() disables this
        // again.
        AppService.enableUiTasking(mUiTaskManager);
        LogHelper.log(TAG, "startTasks  " + mApps.size());

        List<UiTask> tasks = new ArrayList<>();

        App.settings().setRefreshDashboard(true);

        // make sure to not clear cache of settings later
        mApps.remove(SETTINGS_PACKAGE);

        for (String app : mApps)
        {
            LogHelper.log(TAG, "mApps app " + app);
            tasks.add(new ClearCacheTask(app));
        }

        // An error on one package does not end the chain, and this app's own package is registered
        // as ignored.
        mUiTaskManager.setContinueTaskChainOnError(true);
        mUiTaskManager.addIgnoredApp(mContext.getPackageName());
        mUiTaskManager.execute(tasks, new UiTaskManager.TaskListener()
        {
            @Override
            public void onTaskCompleted(String packageName,float progress,  boolean hasError)
            {
                String pkg = packageName;
                // replace settings package name with null to keep the default name in the screen
                // to keep showing 'starting ...' etc
                if ( pkg!=null && pkg.equals(SETTINGS_PACKAGE) )
                {
                    pkg = null;
                }

                // progress is a fraction from 0 to 1; the overlay converts it to percent.
                mOverlayWaitScreen.updateProgress(progress, pkg);
            }

            @Override
            public void onTasksCompleted(boolean hasError, List<UiTask> failedTasks)
            {
                // A back action and a 500 ms pause come before the close, which passes false
                // because the user did not close the overlay.
                AppAccessibilityService43.performBackAction();
                LangHelper.sleep(500);
                onCloseOverlay(false);
            }

            @Override
            public void onAppLockDetected(String packageName)
            {
            }
        });
    }

}
