/*
 * Holds at most one ClearCacheAction at a time. clean() stops any previous action, creates a new
 * one and keeps it only if it started, while cancelActions() and release() stop and drop it. The
 * action calls showResult() to bring the main screen forward when a run ends with results
 * requested.
 */
package com.privenex.freejunkcleaner.logic.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.freejunkcleaner.MainActivity;
import com.privenex.freejunkcleaner.permission.OverlayPermission;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class ActionManager  
{
    public static String TAG = "ActionManager";

    private Context mContext;
    HandlerThread mThread;
    Handler mHandler;

    ClearCacheAction mCleanAction;
    public ActionManager(Context context)
    {
        mContext = context;

    }
    public void release()
    {
        cancelActions();
    }

    public void cancelActions()
    {
        LogHelper.log(TAG, "cancelActions");

        if (mCleanAction != null)
        {
            mCleanAction.stop();
        }

        mCleanAction = null;
    }


    public void showResult(  )
    {
        LogHelper.log(TAG, "showResult");

        // Below Android 10 the main screen is always started; from Android 10 on, only when
        // overlay permission has been granted, otherwise nothing is shown.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                OverlayPermission.hasOverlayPermissionGranted()) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    }

    public Action clean(Context appCtx, Context overlayCtx, boolean showResult, List<String> targetApps){
        LogHelper.log(TAG, "mCleanAction");
        if  (mCleanAction != null )
        {
            LogHelper.log(TAG, "mCleanAction != null");
            mCleanAction.stop();
        }

        mCleanAction = new ClearCacheAction(appCtx, overlayCtx, this, targetApps);
        // A failed execute() leaves the field null and returns null, so callers can tell a started
        // action from one that never ran.
        if (mCleanAction.execute(showResult)){
            return mCleanAction;
        }else{
            mCleanAction = null;
            return null;
        }
    }


}
