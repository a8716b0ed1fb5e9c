/*
 * Checks FormatUtils' time, size and progress texts and DateParser's feed dates against fixed
 * inputs, all in one test, with the application context needed for the string resources.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time, progress and date rules the screens' texts rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void timesProgressAndFeedDates() {
        // A negative time is clamped to zero.
        assertEquals("0:00", FormatUtils.formatTime(-1));
        // Milliseconds are truncated to whole seconds: 65999 ms is 65 s, or "1:05".
        assertEquals("1:05", FormatUtils.formatTime(65999));
        // From one hour up the hours are shown and the minutes are zero-padded: 3609000 ms is 1 h,
        // 0 min, 9 s.
        assertEquals("1:00:09", FormatUtils.formatTime(3609000));
        // formatDuration takes seconds: 600 s gives "10:00".
        assertEquals("10:00", FormatUtils.formatDuration(600));

        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Downloading 1.5 MB of 3.0 MB", FormatUtils.formatProgressOfTotal(c, 1500000, 3000000,
                c.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 512 B", FormatUtils.formatProgress(c, 512, c.getString(R.string.downloading_x_bytesize)));
        // 4 << 30 is 4294967296 bytes, beyond an int; divided by 1024 it becomes 4194304 units.
        assertEquals(4194304, FormatUtils.toProgressUnits(4L << 30)); // a 4 GB file still fits a ProgressBar

        // RFC 822 and ISO 8601 forms of the same instant give the same milliseconds.
        assertEquals(1136214245000L, DateParser.parse("Mon, 02 Jan 2006 15:04:05 GMT").getTime());
        // The -0700 offset puts the instant 25200000 ms, which is seven hours, later; a leading
        // space and a missing weekday are accepted.
        assertEquals(1136239445000L, DateParser.parse(" 02 Jan 2006 15:04:05 -0700").getTime());
        assertEquals(1136214245000L, DateParser.parse("2006-01-02T15:04:05Z").getTime());
        assertEquals(1136239445000L, DateParser.parse("2006-01-02T15:04:05-07:00").getTime());
        // Unparseable text, an impossible day of the month and null all give null.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("Mon, 32 Jan 2006 15:04:05 GMT"));
        assertNull(DateParser.parse(null));
    }
}
