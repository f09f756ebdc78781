package com.privenex.freejunkcleaner.pro;

/**
 * The upgrade to the paid version. This version calls none of it.
 */
public class Upgrader
{
}
