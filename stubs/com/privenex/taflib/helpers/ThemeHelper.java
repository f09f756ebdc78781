// Stand-in for ThemeHelper of com.privenex.taflib, the maker's helper library (not served).
package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.TypedValue;

public class ThemeHelper
{
    /**
     * The resource that the theme attribute points at, or 0.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
