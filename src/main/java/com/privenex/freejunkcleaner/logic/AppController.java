/*
 * Gives access to the app's ad helper and upgrader, and checks its constraints.
 */
package com.privenex.freejunkcleaner.logic;

import com.privenex.freejunkcleaner.ad.AdHelper;
import com.privenex.freejunkcleaner.pro.Upgrader;

public interface AppController
{
    public AdHelper adHelper();
    public Upgrader upgrader();
    public boolean checkConstraints();
}
