/*
 * Formats a Calendar's moment as a date or as a time, using the formats that
 * android.text.format.DateFormat provides for the given context's locale and settings.
 */
package com.privenex.freejunkcleaner.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil
{
    public static String getReadableDateFromCalendar(Context pContext, Calendar calendar)
    {
        Date d = calendar.getTime();
        return DateFormat.getDateFormat(pContext).format(d);
    }

    public static String getReadableTimeFromCalendar(Context pContext, Calendar calendar)
    {
        Date d = calendar.getTime();
        return DateFormat.getTimeFormat(pContext).format(d);
    }

}
