/*
 * Foreground service that takes start, stop and unload intents and runs them on its own
 * HandlerThread. onStartCommand wraps each intent that has an action in a ProcessActionTask. The
 * task is posted at once when the accessibility service is valid, or after 300 ms otherwise. The
 * task re-enters the foreground and dispatches to startCleanAction, stopCleanAction or
 * unloadAction. A static instance, set in onCreate and cleared in onDestroy, lets static methods
 * switch UI tasking and forward accessibility nodes to the active UiTaskManager on the same worker
 * thread. The cleaning itself is delegated to an ActionController.
 */
package com.privenex.freejunkcleaner.logic;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.utils.Util;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PhoneHelper;
import com.privenex.uitasks.UiTaskManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class AppService extends Service
{
    public static String TAG = AppService.class.getSimpleName();


    /**
     * Twenty seconds: 1000 * 20 = 20000 ms.
     */
    public static long UPDATE_NOTIFICATION_DELAY = (1000*20);


	public static String EXTRA_ARGS=  "extraArgs";
	public static String KEY_STATE=  "dataState";
	public static String KEY_RESULT=  "dataResult";
	public static String KEY_ERROR=  "keyError";
	public static String KEY_RECEIVER=  "dataReceiver";

    /**
     * These names are prefixed with the package name, read from App's context when the class
     * loads, so App.getContext() must already work at that point.
     */
    public static String ARG_FROM_WIDGET = App.getContext().getPackageName()+".arg.fromWidget";
    public static String ARG_FROM_NOTIFICATION = App.getContext().getPackageName()+".arg.fromNotification";
    public static String ARG_APPS = App.getContext().getPackageName()+".arg.apps";

    public static String ACTION_CLEAN_APPS = App.getContext().getPackageName()+".action.startActions";
    public static String ACTION_STOP_ACTIONS = App.getContext().getPackageName()+".action.stopActions";
    public static String ACTION_IS_RUNNING = App.getContext().getPackageName()+".action.isRunning";
    public static String ACTION_UNLOAD = App.getContext().getPackageName()+".action.unload";

    public static String ACTION_PROCESS_ACCESSIBILITY_EVENT = App.getContext().getPackageName()+".action.processAccessibilityEvent";
    public static String ARG_EVENT = App.getContext().getPackageName()+".arg.event";
    ActionController mActionController;
    /**
     * Created by startThreads from onCreate and cleared in onDestroy. They are volatile because
     * postAccessibilityEvent reads the handler from other threads.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;


    private static AppService sInstance=null;
    Context mContext;
    Notification mNotification;
    TelephonyManager mTelephonyManager;
    UiTaskManager mUiTaskManager;

    /**
     * Written in synchronized static methods and read under the same AppService.class lock in
     * processAccessibilityEvent.
     */
    Boolean mEnableUiTasking=false;


    /**
     * Null before onCreate and after onDestroy.
     */
    public static AppService i() { return  sInstance; }




    /**
     * The runnable reads sInstance again when it runs on the worker thread, and drops the event
     * once the service is gone.
     */
    public static void postAccessibilityEvent(AccessibilityNodeInfo event)
    {
        // Nodes that arrive before the thread exists or after it is torn down are dropped, not
        // queued.
        if(sInstance!=null && sInstance.mAsyncHandler!=null)
        {
            sInstance.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                   AppService service = sInstance;
                   if (service != null)
                       service.processAccessibilityEvent(event);
                }
            });
        }
    }


    @Override
    public void onCreate()
    {
		super.onCreate();
		mContext=this;
		sInstance=this;

        mNotification = NotificationUtil.buildEmptyNotification();
        // Notification id 10 is reused in onStartCommand and ProcessActionTask, so repeated calls
        // update one foreground notification.
        startForeground(10,mNotification);

        init();
	}


    private void init()
    {

        // The handler must exist before onStartCommand posts to it, so the thread is started
        // first.
        startThreads();

        mTelephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        mActionController = new ActionController(this);


	}

	@Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {

        startForeground(10,mNotification);

        // The system passes a null intent when it restarts this sticky service; nothing is
        // dispatched in that case.
        if(intent==null)
        {
            LogHelper.log(TAG,"onStartCommand   intent is null");
            return START_STICKY;
        }

        if(intent.getAction()!=null)
        {

            try {
                // When the accessibility service is not ready, the task waits 300 ms.
                // startCleanAction checks validity again when the task runs.
                if(AppAccessibilityService43.isValid()) {
                    mAsyncHandler.post(new ProcessActionTask(this, intent,null));
                }
                else
                {
                    mAsyncHandler.postDelayed(new ProcessActionTask(this, intent,null),300);
                }
            }catch(Exception e)
            {
                LogHelper.logx(e);
            }
        }

        return START_STICKY;
    }


	@Override
    public IBinder onBind(Intent intent)
    {
		return null;
	}

    /**
     * These static methods lock AppService.class, the same lock processAccessibilityEvent takes,
     * so switching tasking cannot interleave with handling a node.
     */
    synchronized public static boolean isUiTaskingEnabled()
    {
        if(sInstance!=null)
        {
            return sInstance.mEnableUiTasking;
        }
        return false;
    }

    synchronized public static void enableUiTasking(UiTaskManager uiTaskManager)
    {
        if(sInstance!=null)
        {
            sInstance.mUiTaskManager = uiTaskManager;
            sInstance.mEnableUiTasking = true;
            // Makes the accessibility service subscribe to window events now that tasking is on.
            sInstance.updateServiceInfo();
        }
        else
        {
            LogHelper.log(TAG,"null instance");
        }
    }

    synchronized public static void disableUiTasking()
    {
        if(sInstance!=null)
        {
            sInstance.mEnableUiTasking = false;
            // processAccessibilityEvent reads the manager only while the flag is true and under
            // the same lock, so it never sees the flag cleared here with the manager still in use.
            sInstance.mUiTaskManager = null;
            sInstance.updateServiceInfo();

        }
        else
        {
            LogHelper.log(TAG,"null instance");
        }
    }


    /**
     * Runs on the worker thread. Before a node reaches the UiTaskManager, the screen must be on
     * and no call may be active. If either check fails, tasking is disabled and actions are
     * stopped instead.
     */
    public void processAccessibilityEvent(AccessibilityNodeInfo event)
    {
        if(event!=null)
        {
            try
            {
                synchronized (AppService.class) {
                    if (mEnableUiTasking) {

                        boolean needStopActions = false;
                        if (!DisplayHelper.isScreenOn(mContext)) {
                            LogHelper.log(TAG, " Screen OFF ! ");
                            needStopActions = true;
                        }

                        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            LogHelper.log(TAG, "Call active ! ");
                            needStopActions = true;
                        }

                        if (needStopActions) {
                            // disableUiTasking takes the AppService.class lock already held here.
                            // Java monitors are reentrant, so this call does not block.
                            disableUiTasking();
                            ServerManager.stopActions();
                            return;
                        }

                        mUiTaskManager.onAccessibilityEvent(event);
                    } else
                    {
                        // Tasking is off, so the accessibility service is reconfigured and stops
                        // delivering window events.
                        updateServiceInfo();
                    }
                }
            }catch(Exception e)
            {
                LogHelper.logx(e);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        LogHelper.log(TAG,"onDestroy");
        super.onDestroy();
        stopThreads();
        // Cleared last, so the static helpers still see the instance while the thread shuts down.
        sInstance=null;
    }

	private void updateServiceInfo()
    {
		AppAccessibilityService43.updateInfo();
	}

	/**
	 * Checks run in this order: start conditions (a failure alerts and unloads the service),
	 * already running (returns true), active call, then accessibility validity (a failure alerts).
	 * Only after all of them is the controller started. Returns false on a failed check or an
	 * exception.
	 */
	public synchronized boolean startCleanAction(Intent intent, ResultReceiver receiver)
    {
        LogHelper.log(TAG,"startCleanAction");
		boolean result = false;
		try
		{
            boolean fromNotification = intent.hasExtra(AppService.ARG_FROM_NOTIFICATION);
            boolean fromWidget = intent.hasExtra(AppService.ARG_FROM_WIDGET);


            if(fromNotification)
            {
                // Collapses the notification panel when the request came from the notification.
                Util.closeNotificationPanel();
            }


            if(!ServerManager.hasStartConditions())
            {
                ServerManager.alertStartConstraints(mContext);
                unloadAction(null,null);
                return false;
            }

            if(mActionController.isRunning())
            {
                // Actions are already running
                return true;
            }

            if(PhoneHelper.isCallActive(mContext))
            {
                LogHelper.log(TAG,"Call active ! ");
                return false;
            }


            if(!AppAccessibilityService43.isValid())
            {
                ServerManager.alertAccessibilityError(mContext);
                return false;
            }


            List<String> apps=null;

            if(intent.hasExtra(AppService.ARG_APPS))
            {
                // Arrays.asList wraps the extra array. Without the extra, apps stays null.
                apps=Arrays.asList(intent.getStringArrayExtra(AppService.ARG_APPS));
            }

            // For example, a request carrying ARG_FROM_WIDGET or ARG_FROM_NOTIFICATION gives
            // showResult false; only other requests show a result.
            boolean showResult = !fromWidget && !fromNotification;

            Context uiContext = null;
            // From Android 10 (API 29) on, the accessibility service is the UI context; earlier
            // versions use this service.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            {
                uiContext=AppAccessibilityService43.i();
            }else
            {
                uiContext=mContext;
            }

            if(!mActionController.start(mContext, uiContext, apps,showResult))
            {
                // failed to start the action
                stopCleanAction(null,null);
            }

			// Also reached when the controller refused to start. In that case stopCleanAction has
			// already stopped the controller and unloaded the service, yet true is returned.
			result = true;
		}
		catch (Exception e)
		{
			LogHelper.logx(e);
		}

		return result;
		
	}

	public synchronized boolean stopCleanAction(Intent intent, ResultReceiver receiver)
    {
        LogHelper.log(TAG,"stopCleanAction");
		boolean result = false;
		try
		{
            mActionController.stop();

            // Each stop request is followed by an unload, so the service ends itself.
            unloadAction(null,null);
            result = true;
		}
		catch (Exception e)
		{
			LogHelper.logx(e);
		}

		return result;
	}


    public synchronized boolean unloadAction(Intent intent, ResultReceiver receiver)
    {

        LogHelper.log(TAG,"unloadAction");
        boolean result = false;
        try
        {
                // The controller is stopped only if it is still running; unloading continues
                // either way.
                if (mActionController.isRunning()) {
                    mActionController.stop();
                }

                // Sleeps 700 ms on the calling thread before stopSelf. When called from
                // ProcessActionTask, that is the worker thread.
                LangHelper.sleep(700);

            stopSelf();


            result = true;
        }
        catch (Exception e)
        {
            LogHelper.logx(e);
        }

        return result;
    }

	protected void sendResult(ResultReceiver receiver, int state, boolean result)
	{
		sendResult(receiver, state, result, 0);
	}
	/**
	 * receiver must not be null. The result code carries the state, and the bundle carries the
	 * result flag and the error code; the shorter overload passes error 0.
	 */
	protected void sendResult(ResultReceiver receiver, int state, boolean result, int error)
    {
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_RESULT, result);
		bundle.putInt(KEY_ERROR,error);
		receiver.send(state, bundle);
	}


    private void startThreads()
    {
        try
        {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());

        }catch(Exception e)
        {
            LogHelper.logx(e);
        }
    }

    private void stopThreads()
    {
        try
        {
            if (mThread != null) {
                // quitSafely lets messages already due run before the looper stops; later posts to
                // the handler are not run.
                mThread.quitSafely();
                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }

        }catch(Exception e)
        {
            LogHelper.logx(e);
        }
    }

    protected Context getContext()
    {
        return mContext;
    }

    protected static class ProcessActionTask implements Runnable
    {
        /**
         * Held weakly so that a queued task does not keep a destroyed service alive. If the
         * service has been collected, the task does nothing.
         */
        WeakReference<AppService> outerPtr;
        Intent intent;
        ResultReceiver receiver;

        public ProcessActionTask(AppService outer, Intent intent, ResultReceiver receiver) {
            outerPtr = new WeakReference<AppService>(outer);
            this.intent=intent;
            this.receiver=receiver;
        }
        @Override
        public void run()
        {
            AppService outer = outerPtr.get();
            if (outer == null) {
                return;
            }

            // When the notification is missing, mContext is replaced with the localized context
            // before a new notification is built.
            if(outer.mNotification==null)
            {
                // the notification is missing, create it
                outer.mContext = App.getLocalizedContext();
                outer.mNotification = NotificationUtil.buildEmptyNotification();
            }
            // Re-enters the foreground on the worker thread before each action.
            outer.startForeground(10,outer.mNotification);

            outer.processAction(intent,receiver);

        }
    }


    /**
     * Compares the action with the clean, stop and unload constants. Any other action, such as
     * ACTION_IS_RUNNING, is ignored, and true is returned regardless. getAction() must be
     * non-null, which onStartCommand checks before posting.
     */
    protected boolean processAction(Intent intent, ResultReceiver receiver)
    {
        if(intent.getAction().equals(ACTION_CLEAN_APPS))
        {
            startCleanAction(intent, receiver);
        }
        else if(intent.getAction().equals(ACTION_STOP_ACTIONS))
        {
            stopCleanAction(intent, receiver);
        }
        else if(intent.getAction().equals(ACTION_UNLOAD))
        {
            unloadAction(intent, receiver);
        }

        return true;
    }
}
