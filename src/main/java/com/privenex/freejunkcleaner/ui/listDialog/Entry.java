package com.privenex.freejunkcleaner.ui.listDialog;

/**
 * An entry of a list dialog.
 */
public interface Entry
{
    String getTitle();
}
