/*
 * An empty marker event: its class is the whole signal, with no fields.
 */
package com.privenex.freejunkcleaner.events;

public class RefreshDashboardEvent
{
}
