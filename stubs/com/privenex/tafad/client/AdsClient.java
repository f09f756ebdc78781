// Stand-in for AdsClient of com.privenex.tafad, the maker's ad service (not rebuilt): no ad network; it serves
// only the ads that a caller hands it through setAds, none by default.
package com.privenex.tafad.client;

import com.privenex.tafad.ads.AdResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsClient
{
    public interface Listener
    {
        void onAdsReady(List<AdResource> adList);
        void onClientReady();
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final List<AdResource> mAds = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener)
    {
        mListeners.add(listener);
    }

    public boolean isReady()
    {
        return true;
    }

    public boolean areAdsAvailable()
    {
        return !mAds.isEmpty();
    }

    public AdResource requestAd()
    {
        return mAds.isEmpty() ? null : mAds.get(0);
    }

    public void setAds(List<AdResource> ads)
    {
        mAds.clear();
        mAds.addAll(ads);
        for (Listener listener : mListeners)
        {
            listener.onAdsReady(new ArrayList<>(ads));
        }
    }
}
