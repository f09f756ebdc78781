package com.privenex.freejunkcleaner.model;

import com.privenex.freejunkcleaner.logic.CacheReader;

/**
 * One row of the dashboard's list: an app with its cache size and whether it is selected.
 */
public class AppInfo
{
    private final String mPackageName;
    private final String mLabel;
    private final long mSize;
    private boolean mSelected;

    public AppInfo(CacheReader.CacheInfo cacheInfo)
    {
        mPackageName = cacheInfo.packagename;
        mLabel = cacheInfo.appName;
        mSize = cacheInfo.size;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public long getSize()
    {
        return mSize;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }
}
