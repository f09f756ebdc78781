package com.privenex.freejunkcleaner.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.privenex.freejunkcleaner.R;

public class UiUtil
{
    /**
     * The context in the app's theme, so that views inflated from a service are themed.
     */
    public static Context getAppThemedContext(Context context)
    {
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }

    /**
     * The drawable tinted with the theme's accent colour.
     */
    public static Drawable tintIcon(Context context, int drawableRes)
    {
        Drawable drawable = context.getDrawable(drawableRes).mutate();
        drawable.setTint(context.getColor(R.color.colorAccent));
        return drawable;
    }
}
