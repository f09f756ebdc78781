// Stand-in for ClearCacheTask of com.privenex.uitasks, the maker's UI automation library (not served): opens an
// app's details page in the Settings app, clicks its storage entry, then the clear-cache button.
package com.privenex.uitasks.clearCache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.UiTask;

public class ClearCacheTask extends UiTask
{
    static final String STORAGE_TEXT = "Storage";
    static final String CLEAR_CACHE_TEXT = "Clear cache";

    private boolean mStorageOpened;

    public ClearCacheTask(String packageName)
    {
        super(packageName);
    }

    @Override
    protected void start(Context context)
    {
        mStorageOpened = false;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mPackageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    @Override
    protected boolean onAccessibilityEvent(AccessibilityNodeInfo node)
    {
        if (!mStorageOpened)
        {
            mStorageOpened = clickText(node, STORAGE_TEXT);
            return false;
        }
        return clickText(node, CLEAR_CACHE_TEXT);
    }
}
