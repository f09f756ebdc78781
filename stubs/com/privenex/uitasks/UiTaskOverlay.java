// Stand-in for UiTaskOverlay of com.privenex.uitasks, the maker's UI automation library (not served): a
// full-screen overlay over the screens that the UI tasks drive.
package com.privenex.uitasks;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UiTaskOverlay
{
    public interface Listener
    {
        void onPreShow();
        void onShown();
        void onShowFailed();
        void onPreHide();
        void onHidden();
        void onCloseClicked();
    }

    protected Context mContext;
    protected volatile boolean mRunning;

    private final Context mOverlayContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mShown;
    private View mView;

    public UiTaskOverlay(Context appCtx, Context overlayCtx)
    {
        mContext = appCtx;
        mOverlayContext = overlayCtx;
    }

    /**
     * Builds the overlay's view; subclasses return their own.
     */
    protected View setupView()
    {
        return null;
    }

    public void enableErrorMode(String app)
    {
    }

    public void enableDefaultMode()
    {
    }

    /**
     * True from show() until hide(), while the view is added on the main thread.
     */
    public boolean isShown()
    {
        return mShown;
    }

    public void addListener(Listener listener)
    {
        mListeners.add(listener);
    }

    public void removeAllListeners()
    {
        mListeners.clear();
    }

    public void notifyOnCloseClickedListeners()
    {
        for (Listener listener : mListeners)
        {
            listener.onCloseClicked();
        }
    }

    public void postOnUi(Runnable runnable)
    {
        mUiHandler.post(runnable);
    }

    public void show()
    {
        mShown = true;
        postOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                for (Listener listener : mListeners)
                {
                    listener.onPreShow();
                }
                try
                {
                    View view = setupView();
                    getWindowManager().addView(view, getLayoutParams());
                    mView = view;
                    mRunning = true;
                } catch (Exception e)
                {
                    mShown = false;
                    for (Listener listener : mListeners)
                    {
                        listener.onShowFailed();
                    }
                    return;
                }
                for (Listener listener : mListeners)
                {
                    listener.onShown();
                }
            }
        });
    }

    public void hide()
    {
        mShown = false;
        postOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                if (mView == null)
                {
                    return;
                }
                for (Listener listener : mListeners)
                {
                    listener.onPreHide();
                }
                getWindowManager().removeView(mView);
                mView = null;
                mRunning = false;
                for (Listener listener : mListeners)
                {
                    listener.onHidden();
                }
            }
        });
    }

    private WindowManager getWindowManager()
    {
        return (WindowManager) mOverlayContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * An accessibility overlay when drawn by the accessibility service, an application overlay otherwise.
     */
    private WindowManager.LayoutParams getLayoutParams()
    {
        int type;
        if (mOverlayContext instanceof AccessibilityService)
        {
            type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else
        {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }
}
