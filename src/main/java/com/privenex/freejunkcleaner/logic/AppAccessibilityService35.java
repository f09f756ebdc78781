package com.privenex.freejunkcleaner.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.LogHelper;

public class AppAccessibilityService35 extends AccessibilityService {
    public static String TAG = "AppAccessibilityService35";
    boolean mEnable = false;
    Context mContext;

    private static AppAccessibilityService35 sInstance;

    public static AppAccessibilityService35 i() {
        return sInstance;
    }


    public static void updateInfo() {
        if (sInstance != null) {
            sInstance.updateServiceInfo();
        }
    }

    public static void performHomeAction() {
        if (sInstance != null) {
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        }
    }
    /**
     * True only when an instance is set and it has service info.
     */
    public static boolean isValid(){
        if (sInstance!=null && sInstance.getServiceInfo()!=null) {
            return true;
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // When UI tasking is off, reapplying the service info clears all event types, so the
            // system stops sending events until tasking is switched back on.
            if(!AppService.isUiTaskingEnabled()){
                updateServiceInfo();
                return;
            }
            if (event != null) {
                AccessibilityNodeInfo eventNode = event.getSource();

                // An event may carry no source node, and such events are dropped.
                if (eventNode != null)
                    AppService.postAccessibilityEvent(eventNode);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed so that one bad event does not end the callback
            // with an exception.
            LogHelper.logx(e);
        }
    }

    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");

        mContext = this;
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        // The instance is published only after the system connects, and cleared again in onUnbind,
        // so the static helpers do nothing while it is null.
        sInstance = this;
        updateServiceInfo();
    }

    private void updateServiceInfo() {
        LogHelper.log(TAG, "updateServiceInfo() " );

        AccessibilityServiceInfo info = getServiceInfo();

        // The info can be null, for example before the service is connected, so there is nothing
        // to update.
        if (info == null) return;

        // Both fields are reset first so that turning tasking off removes the type and flag added
        // earlier, rather than leaving them set.
        info.eventTypes = 0;
        info.flags = 0;

        // send accessibility event on window state changes
        mEnable = false;
        if (AppService.isUiTaskingEnabled()) {
            info.eventTypes = info.eventTypes | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            // report view resource ids in node info
            info.flags = info.flags | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;

            mEnable = true;
        }

        // The changed info only takes effect once it is passed back here.
        setServiceInfo(info);
    }

    /*=================================================================================================================
    OTHER EVENTS HANDLING
    ================================================================================================================*/
    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");
        sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
    }

    private String getEventType(AccessibilityEvent event) {
        int eventType = event.getEventType();

        switch (eventType) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:

                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return "TYPE_VIEW_CONTEXT_CLICKED";
            default:
                // Types not listed come back as their number, for example "1024".
                return eventType + "";

        }
    }
}
