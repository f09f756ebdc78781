/*
 * Places a MainFragment in the container on first creation and gives it, through the AppController
 * interface, one ad helper and one upgrader that last as long as the activity. Before a clean pass
 * it checks that the accessibility service is connected, and if not it explains why in a dialog.
 */
package com.privenex.freejunkcleaner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.freejunkcleaner.ad.AdHelper;
import com.privenex.freejunkcleaner.logic.AppAccessibilityService43;
import com.privenex.freejunkcleaner.logic.AppController;
import com.privenex.freejunkcleaner.main.MainFragment;
import com.privenex.freejunkcleaner.pro.Upgrader;
import com.privenex.freejunkcleaner.ui.MsgDialog;

/**
 * The launcher activity. It hosts the dashboard and serves it as its AppController.
 */
public class MainActivity extends AppCompatActivity implements AppController
{
    /**
     * Created once per activity, so every call to adHelper() returns the same object.
     */
    private final AdHelper mAdHelper = new AdHelper();
    private final Upgrader mUpgrader = new Upgrader();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With a saved state the fragment manager restores the fragment itself, so adding it again
        // would stack a second dashboard.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
        }
    }

    @Override
    public AdHelper adHelper()
    {
        return mAdHelper;
    }

    @Override
    public Upgrader upgrader()
    {
        return mUpgrader;
    }

    /**
     * Cleaning drives the Settings app through the accessibility service, so it must be connected.
     */
    @Override
    public boolean checkConstraints()
    {
        // Returning false tells the caller not to start, and the dialog is shown on this activity
        // first.
        if (!AppAccessibilityService43.isValid())
        {
            MsgDialog.alertAppMsg(this, getString(R.string.msg_enableAccessibility));
            return false;
        }
        return true;
    }
}
