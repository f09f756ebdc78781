package com.privenex.freejunkcleaner.shared;

import android.content.Context;

/**
 * Draws the theme's list divider between rows.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration
{
    public DividerItemDecoration(Context context, int orientation)
    {
        super(context, orientation);
    }
}
