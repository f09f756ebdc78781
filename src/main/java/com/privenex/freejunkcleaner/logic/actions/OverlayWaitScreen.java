/*
 * Full-screen wait overlay shown while caches are cleared. setupView() inflates the layout and
 * wires its controls, and updateProgress() hands progress updates to the UI thread through the
 * base class. enableErrorMode() and enableDefaultMode() switch between the progress layout and an
 * error layout naming one app. Each close control sets mRunning to false, shows the stopping text
 * and notifies close listeners; in ClearCacheAction this leads to onCloseOverlay(true).
 */
package com.privenex.freejunkcleaner.logic.actions;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.utils.UiUtil;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.uitasks.UiTaskOverlay;

public class OverlayWaitScreen extends UiTaskOverlay
{
    public static String TAG = "OverlayWaitScreen";


    DonutProgress mProgressView;
    TextView mAppName;
    View mMainLayout;
    View mErrorLayout;
    Button mCloseErrorView;
    ImageView mErrorAppIcon;
    TextView mErrorAppName;
    View mErrorAppLayout;

    public OverlayWaitScreen(Context appCtx, Context overlayCtx)
    {
        super(appCtx, overlayCtx);
    }

    // ////////////////////
    // /// Overrides
    // ////////////////////

    @Override
    protected View setupView()
    {
        super.setupView();

        // Inflated with the app-themed context and no parent; the view returned at the end is the
        // overlay content.
        LayoutInflater inflater = LayoutInflater.from(UiUtil.getAppThemedContext(mContext));
        View mainView = inflater.inflate(R.layout.overlay_wait_screen, null, false);
        // Clickable, so taps on empty parts of the overlay are consumed by this view.
        mainView.setClickable(true);

        mAppName = mainView.findViewById(R.id.app_name);
        mProgressView = mainView.findViewById(R.id.progress);
        View closeView = mainView.findViewById(R.id.close);
        TextView msg = mainView.findViewById(R.id.msg);

        mMainLayout = mainView.findViewById(R.id.main_layout);
        mErrorLayout = mainView.findViewById(R.id.error_layout);

        mCloseErrorView = mainView.findViewById(R.id.error_close);
        mErrorAppIcon = mainView.findViewById(R.id.error_app_icon);
        mErrorAppName = mainView.findViewById(R.id.error_app_name);
        mErrorAppLayout = mainView.findViewById(R.id.error_app_layout);

        // A max of 100 matches onProgressUpdated(), which scales the 0–1 fraction to 0–100.
        mProgressView.setMax(100);
        mProgressView.setProgress(0.0f);
        mProgressView.setText(mContext.getResources().getString(R.string.msg_starting));

        closeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same steps as closeOverlay(): mark stopped, show the stopping text, then tell
                // listeners, which start the closing sequence.
                mRunning = false;
                mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
                notifyOnCloseClickedListeners();
            }
        });

        mCloseErrorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeOverlay();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // "smcp" is the OpenType small-caps feature, and setFontFeatureSettings exists only
            // from API 21.
            mAppName.setFontFeatureSettings("smcp");
        }

        return mainView;
    }

    @Override
    public void enableErrorMode(String app)
    {
        super.enableErrorMode(app);

        // Label and icon of the named package; tapping it closes the overlay like the close
        // buttons.
        mErrorAppName.setText(PackageHelper.getAppLabel(mContext, app));
        mErrorAppIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, app));

        mErrorAppLayout.setClickable(true);
        mErrorAppLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeOverlay();
            }
        });


        mMainLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void enableDefaultMode()
    {
        super.enableDefaultMode();
        mMainLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);

    }

    void closeOverlay()
    {
        mRunning = false;
        mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
        notifyOnCloseClickedListeners();
    }

    public void updateProgress(final float progress, final String packagename)
    {
        // Views must be updated on the UI thread, so the update is posted through the base class's
        // postOnUi().
        postOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                onProgressUpdated(progress, packagename);
            }
        });
    }
    // ////////////////////
    // /// Private
    // ////////////////////

    protected void onProgressUpdated(float progress, String packagename)
    {
        // For example, progress 0.375 sets the ring to 37.5 and the text to "37%", since the int
        // cast truncates.
        mProgressView.setProgress(progress * 100);
        mProgressView.setText(((int) (progress * 100)) + "%");
        // A null package, as sent for the settings app, keeps the label already shown.
        if (packagename != null)
        {
            String app = getAppName(packagename);
            // An empty name from a failed lookup leaves the previous label in place.
            if (!app.isEmpty())
            {
                mAppName.setText(app);
            }
        }
    }

    private String getAppName(String packagename)
    {
        try
        {
            return PackageHelper.getAppLabel(mContext, packagename);
        }
        catch (Exception ex)
        {
        }

        // Any lookup failure yields an empty string, so callers check isEmpty() instead of
        // catching.
        return "";
    }
}
