/*
 * Runs one cleaning pass at a time through an ActionManager. start() checks a running flag and the
 * ServerManager start conditions, asks the manager to clean, and passes the returned final action
 * to a background thread. That thread waits for the action, optionally shows the result, releases
 * the manager, clears the flag and calls ServerManager.stopActions(). stop() clears the flag and
 * releases the manager.
 */
package com.privenex.freejunkcleaner.logic;

import android.content.Context;
import android.os.HandlerThread;

import com.privenex.freejunkcleaner.logic.actions.Action;
import com.privenex.freejunkcleaner.logic.actions.ActionManager;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class ActionController 
{
    public static String TAG = ActionController.class.getSimpleName();


	ActionManager mActionManager;
	private Context mContext;

	private boolean mRunning = false;
	private HandlerThread mThread;


	public ActionController(Context context)
	{
		mContext = context;
		LogHelper.log(TAG,"onCreate");
		
		mActionManager = new ActionManager(context);

	}
	synchronized public boolean isRunning() 
	{
		return mRunning;
	}
	
	synchronized public void stop()
	{
		LogHelper.log(TAG,"cancel");
		mRunning = false;

		mActionManager.release();
	}

	
	public boolean start(Context context, Context uiContext, List<String> packages, boolean showResult)
	{
		LogHelper.log(TAG,"start "+mRunning);
		// A second start while a pass runs reports success without starting another pass.
		if(mRunning)
		{
			return true;
		}

		if(!ServerManager.hasStartConditions())
		{
			return false;
		}

		mRunning = true;

		Action finalAction;

		try {
			finalAction = mActionManager.clean(context, uiContext, showResult, packages);
		} catch (Exception e)
		{
			LogHelper.logx(e);
			return false;
		}

		// The wait runs off the caller's thread. If stop() has already cleared mRunning, the wait
		// is skipped, but showing the result, release and stopActions still run.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(mRunning)
				{
					if (finalAction !=null)
						finalAction.waitForCompletion();
				}

				if(showResult)
					mActionManager.showResult();
				mActionManager.release();

				mRunning = false;
				ServerManager.stopActions();
			}
		}).start();


		return true;
	}


	synchronized private void setRunning(boolean enable)
	{
		mRunning = enable;
	}
}
