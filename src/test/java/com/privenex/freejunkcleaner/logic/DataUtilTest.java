/*
 * Checks that DataUtil turns a calendar set to March 5, 2024 at 14:07 into the context's short
 * date string, month/day/two-digit year, and its 12-hour time string with AM/PM.
 */
package com.privenex.freejunkcleaner.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.privenex.freejunkcleaner.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest
{
    @Test
    public void formatsDateAndTimeInTheContextsFormats()
    {
        Context context = TestEnv.context();
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from zero, hence the MARCH constant; hour 14 must read as 2 PM and
        // minute 7 as 07.
        calendar.set(2024, Calendar.MARCH, 5, 14, 7);

        assertEquals("3/5/24", DataUtil.getReadableDateFromCalendar(context, calendar));
        assertEquals("2:07 PM", DataUtil.getReadableTimeFromCalendar(context, calendar));
    }
}
