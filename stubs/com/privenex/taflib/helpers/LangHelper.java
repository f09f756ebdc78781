// Stand-in for LangHelper of com.privenex.taflib, the maker's helper library (not served).
package com.privenex.taflib.helpers;

public class LangHelper
{
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
