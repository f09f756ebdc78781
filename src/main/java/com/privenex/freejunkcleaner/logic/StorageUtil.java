package com.privenex.freejunkcleaner.logic;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes of the internal storage, the data partition, in bytes.
 */
public class StorageUtil
{
    public static long getTotalInternalStorageSizeInBytes()
    {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableInternalStorageSizeInBytes()
    {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getUsedInternalMemorySizeInBytes()
    {
        return getTotalInternalStorageSizeInBytes() - getAvailableInternalStorageSizeInBytes();
    }

    /**
     * The used share in whole percent, 0 when the size is unknown.
     */
    public static int getUsedStoragePercent()
    {
        long total = getTotalInternalStorageSizeInBytes();
        return total == 0 ? 0 : (int) ((total - getAvailableInternalStorageSizeInBytes()) * 100 / total);
    }
}
