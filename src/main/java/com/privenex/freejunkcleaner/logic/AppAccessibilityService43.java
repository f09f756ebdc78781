/*
 * Accessibility service that publishes a static instance while bound, so other classes can use
 * static helpers for global Home and Back actions and for reconfiguration. Its event subscription
 * follows AppService's UI-tasking switch: updateServiceInfo() clears all event types and flags,
 * then subscribes to window state changes with view IDs reported only while tasking is enabled.
 * The source node of each event is forwarded to AppService, which handles it on its worker thread.
 * While tasking is off, an incoming event triggers a reconfiguration instead of being forwarded.
 */
package com.privenex.freejunkcleaner.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.LogHelper;

public class AppAccessibilityService43 extends AccessibilityService
{
    public static String TAG = AppAccessibilityService43.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onUnbind, so it is null before connection and after
     * unbinding. Each static helper checks it and does nothing, or returns false, when it is null.
     */
    private static AppAccessibilityService43 sInstance;
    Context mContext;
    /**
     * Mirrors whether the last updateServiceInfo call subscribed to window events.
     */
    boolean mEnable=false;

    public static AppAccessibilityService43 i()
    {
        return sInstance;
    }

    public static void updateInfo()
    {
        if(sInstance!=null)
        {
            sInstance.updateServiceInfo();
        }
    }

    public static void performHomeAction()
    {
        if(sInstance!=null)
        {
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        }
    }

    public static void performBackAction()
    {
        if(sInstance!=null)
        {
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        }
    }

    /**
     * True only while connected and while the system reports a service info. AppService uses this
     * to decide whether to post a request at once or after a delay.
     */
    public static boolean isValid()
    {
        if(sInstance!=null)
        {
            return sInstance.getServiceInfo()!=null;
        }
        return false;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        LogHelper.log(TAG,"onCreate");
        mContext = this;
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG,"onServiceConnected");
        // Published before configuring, so updateInfo() calls coming from AppService reach this
        // instance.
        sInstance=this;

        updateServiceInfo();

    }

    private void updateServiceInfo()
    {
        LogHelper.log(TAG,"updateServiceInfo() ");
        AccessibilityServiceInfo info = getServiceInfo();

        if (info != null) {
            // Starting from zero means that switching tasking off drops the window-event
            // subscription and view-ID reporting rather than keeping the earlier values.
            info.eventTypes = 0;
            info.flags = 0;
            mEnable=false;

            if(AppService.isUiTaskingEnabled())
            {
                info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

                info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;

                mEnable=true;
            }

            setServiceInfo(info);
        }

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {

        try {
            // An event that arrives while tasking is disabled means the subscription is out of
            // date, so it is reset rather than forwarded.
            if (!AppService.isUiTaskingEnabled()) {
                updateServiceInfo();
            }
            else {

                if (event != null) {
                    // Process the event on the service's worker thread.


                    AccessibilityNodeInfo source = event.getSource();

                        if (source != null) {
                        // Only the source node is handed on; the event object itself is not kept.
                        AppService.postAccessibilityEvent(source);

                    }
                }

            }
        }catch(Exception e)
        {
            // Failures are logged and swallowed, so the service keeps receiving later events.
            LogHelper.logx(e);
        }
    }

    @Override
    public void onInterrupt()
    {
        
        LogHelper.log(TAG,"onInterrupt");
        
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        LogHelper.log(TAG,"onUnbind");
        // Clearing the instance makes isValid() return false and turns the static helpers into
        // no-ops until the next connection.
        sInstance = null;
        return super.onUnbind(intent);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogHelper.log(TAG,"onDestroy");
    }

   /**
    * Maps an event type to its constant name for logging. A type without a case falls back to its
    * decimal number as text.
    */
   private String getEventType(AccessibilityEvent event) {
      switch (event.getEventType()) {
         case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            return "TYPE_WINDOW_STATE_CHANGED";
         case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
            return "TYPE_NOTIFICATION_STATE_CHANGED";
         case AccessibilityEvent.TYPE_VIEW_CLICKED:
            return "TYPE_VIEW_CLICKED";
         case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            return "TYPE_VIEW_FOCUSED";
         case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
            return "TYPE_VIEW_LONG_CLICKED";
         case AccessibilityEvent.TYPE_VIEW_SELECTED:
            return "TYPE_VIEW_SELECTED";
         case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            return "TYPE_WINDOW_CONTENT_CHANGED";
         case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
            return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
         case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
            return "TYPE_VIEW_CONTEXT_CLICKED";
         case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
            return "TYPE_VIEW_HOVER_ENTER";
         case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
            return "TYPE_VIEW_HOVER_EXIT";
         case AccessibilityEvent.TYPE_VIEW_SCROLLED:
            return "TYPE_VIEW_SCROLLED";
         case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
            return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
         case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
            return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
         case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
            return "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";
         case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
            return "TYPE_GESTURE_DETECTION_START";
         case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
            return "TYPE_GESTURE_DETECTION_END";
         case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
            return "TYPE_TOUCH_INTERACTION_START";
         case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
            return "TYPE_TOUCH_INTERACTION_END";
         default:
            return event.getEventType() + "";
      }
   }




}
