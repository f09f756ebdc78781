// Stand-in for ViewHelper of com.privenex.taflib, the maker's helper library (not served).
package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.View;

public class ViewHelper
{
    public static void setBackground(Context context, View view, int resId)
    {
        view.setBackground(context.getDrawable(resId));
    }
}
