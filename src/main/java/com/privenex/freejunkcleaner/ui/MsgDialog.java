package com.privenex.freejunkcleaner.ui;

import android.app.Activity;
import android.app.AlertDialog;

public class MsgDialog
{
    /**
     * A dialog with the message and an OK button.
     */
    public static void alertAppMsg(Activity activity, String msg)
    {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
