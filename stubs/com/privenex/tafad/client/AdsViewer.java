// Stand-in for AdsViewer of com.privenex.tafad, the maker's ad service (not rebuilt): binds one ad to the views it is given.
package com.privenex.tafad.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;

public class AdsViewer
{
    private final Context mContext;
    private ViewGroup mAdContainer;
    private ViewGroup mAdContent;
    private View mAttachedView;
    private View mAdView;
    private TextView mTitleView;
    private ImageView mIconView;
    private View mActionButton;
    private boolean mShowing;

    public AdsViewer(Context context, AdsClient client)
    {
        mContext = context;
    }

    public void setAdContainer(ViewGroup container) { mAdContainer = container; }
    public void setAdContent(ViewGroup content) { mAdContent = content; }
    public void setAttachedView(View view) { mAttachedView = view; }
    public void setTitleView(TextView view) { mTitleView = view; }
    public void setIconView(ImageView view) { mIconView = view; }
    public void setActionButton(View view) { mActionButton = view; }

    public void setAdView(View adView)
    {
        mAdView = adView;
        mAdContent.addView(adView);
    }

    public void showAd(final AdResource ad)
    {
        mTitleView.setText(ad.title);
        mIconView.setImageDrawable(ad.icon);
        mActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    public boolean isShowing()
    {
        return mShowing;
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
        mShowing = true;
    }

    public void hide()
    {
        setVisibility(View.GONE);
        mShowing = false;
    }

    private void setVisibility(int visibility)
    {
        if (mAdContainer != null) mAdContainer.setVisibility(visibility);
        if (mAttachedView != null) mAttachedView.setVisibility(visibility);
    }

    public void recycle()
    {
        if (mAdView != null && mAdContent != null) mAdContent.removeView(mAdView);
        mAdView = null;
    }

    public void release()
    {
        recycle();
        hide();
        mAdContainer = null;
        mAdContent = null;
        mAttachedView = null;
    }
}
