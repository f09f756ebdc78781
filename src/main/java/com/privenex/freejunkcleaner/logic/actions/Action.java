/*
 * Base lifecycle for a cancellable job. execute() runs the subclass hook onExecute() and marks the
 * action running only when that hook returns true. stop() ends a running action once: it calls
 * onStopped(), drops queued handler messages and wakes any thread blocked in waitForCompletion().
 * The state-changing methods are synchronized on the instance. Subclasses finish by calling
 * onActionCompleted(), which leads into stop().
 */
package com.privenex.freejunkcleaner.logic.actions;

import android.content.Context;
import android.os.Handler;

import com.privenex.freejunkcleaner.App;
import com.privenex.taflib.helpers.LogHelper;

public class Action 
{
    public static String TAG = "Action";

    int ACTION_TIMEOUT_MILLIS = 20000;

    protected Context mContext;
    protected boolean mRunning;
    protected ActionManager mActionManager;
    protected int mTimeout;

    Handler mHandler;

    public Action(ActionManager actionManager)
    {
        mContext = App.getLocalizedContext();

        mRunning =false;
        mActionManager = actionManager;

        mTimeout = ACTION_TIMEOUT_MILLIS;

    }


    synchronized
    public  boolean isRunning()
    {
        LogHelper.log(TAG,"isRunning " + mRunning );
        return mRunning;
    }


    public  void waitForCompletion(){
       waitForCompletion(mTimeout);
    }
    
    synchronized
    public void waitForCompletion(int timeout){
        LogHelper.log(TAG,"waitForCompletion start " + mRunning + " " + timeout );
        if (!mRunning ) return;

        long start = System.currentTimeMillis();
        try {
            // wait() releases this object's lock so stop() can enter and call notify(). It returns
            // on notify, on timeout or spuriously, and a timeout of 0 waits with no limit.
            wait(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long totalTime = System.currentTimeMillis() - start;
        LogHelper.log(TAG,"waitForCompletion end " + totalTime + " ms" );
    }

    synchronized
    public  void stop(){
        LogHelper.log(TAG,"stop start " + mRunning );
        if (!mRunning) return;
        mRunning = false;

        // Runs under the lock after mRunning is cleared, so subclass hooks already see isRunning()
        // as false.
        onStopped();
        mHandler.removeCallbacksAndMessages(null);
        notify();
        mActionManager = null;
        LogHelper.log(TAG,"stop end");
    }

    synchronized
    public boolean execute(){
        LogHelper.log(TAG,"execute " + mRunning );
        if (mRunning) return true;
        try{
            // The no-argument Handler binds to the calling thread's Looper. On a thread without
            // one this throws, which is caught below and reported as false.
            mHandler = new Handler();
            boolean result = onExecute();
            if (result){
                // Set only after onExecute() returns, so during onExecute() isRunning() still
                // reports false and a stop() made from inside it returns early.
                mRunning = true;
                return true;
            }
        }catch(Exception e){
            LogHelper.logx(e);
        }

        return false;
    }

    protected boolean onExecute(){
        // Override this method
        return false;
    }

    protected  void  onActionCompleted(){
        LogHelper.log(TAG,"onActionCompleted");
        stop();
    }

    protected  void onStopped(){
        LogHelper.log(TAG,"onStopped");
    }

}
