/*
 * Carries no data; posting it signals only that an app's selection changed.
 */
package com.privenex.freejunkcleaner.events;

public class AppSelectionChanged
{
}
