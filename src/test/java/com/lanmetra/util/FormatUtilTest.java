/*
 * Checks FormatUtil.formatDuration on milliseconds: 83000 ms shows 01:23 with no hour field,
 * 3723000 ms with false shows -1:02:03, hours of twelve and above are shown as they are, and -1
 * shows --:--.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

    @Test
    public void durationsShowTheirHoursPastTwelve() {
        assertEquals("01:23", FormatUtil.formatDuration(83000, true));
        assertEquals("-1:02:03", FormatUtil.formatDuration(3723000, false));
        assertEquals("12:00:05", FormatUtil.formatDuration(12 * 3600000 + 5000, true));
        // 13 h 30 min stays 13:30:00 and is not wrapped to a twelve-hour value.
        assertEquals("13:30:00", FormatUtil.formatDuration(13 * 3600000 + 1800000, true));
        assertEquals("--:--", FormatUtil.formatDuration(-1, true));
    }
}
