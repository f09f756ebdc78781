// Stand-in for AdResource of com.privenex.tafad, the maker's ad service (not rebuilt): one ad, its title, icon and link.
package com.privenex.tafad.ads;

import android.graphics.drawable.Drawable;

public class AdResource
{
    public final String title;
    public final Drawable icon;
    public final String link;

    public AdResource(String title, Drawable icon, String link)
    {
        this.title = title;
        this.icon = icon;
        this.link = link;
    }
}
