package com.privenex.freejunkcleaner.db;

/**
 * An app by its package name.
 */
public class AppEntity
{
    private final String mPackage;

    public AppEntity(String packageName)
    {
        mPackage = packageName;
    }

    public String getPackage()
    {
        return mPackage;
    }
}
