package com.privenex.freejunkcleaner.ad;

import com.privenex.tafad.client.AdsClient;

/**
 * Holds the app's ad client.
 */
public class AdHelper
{
    private final AdsClient mClient = new AdsClient();

    public AdsClient client()
    {
        return mClient;
    }
}
