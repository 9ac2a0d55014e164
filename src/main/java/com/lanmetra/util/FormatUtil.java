/*
 * Static helpers that turn values into display text: zoom factors, clock-style durations,
 * locale-aware measures, two-line titles, case-insensitive map lookups, today-or-date strings and
 * key="value" pairs. The only shared state is the hour length in milliseconds, which
 * formatDuration and formatMeasure both use.
 */
package com.lanmetra.util;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Build;
import android.text.format.DateUtils;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
    /**
     * 3,600,000 milliseconds.
     */
    private static int hourMillis = 1000 * 60 * 60;

    public static String formatZoom(float zoom) {
        // zoom % 1 is the fractional part, so 2.0 gives "2x" and 2.5 gives "2.5x".
        boolean isWholeNumber = !((zoom % 1) > 0);
        return String.format(isWholeNumber ? "%1.0fx" : "%1.1fx", zoom);
    }

    public static String formatDuration(int duration, boolean onRight) {
        if (duration < 0) return "--:--";

        SimpleDateFormat sdf;
        StringBuilder finalOutput = new StringBuilder();
        // onRight false prefixes a minus sign, for example "-02:05".
        if (!onRight) finalOutput.append("-");

        Date date = new Date(duration);
        // Whole hours are counted out, so a day or more keeps all its hours.
        if (duration / hourMillis > 0) finalOutput.append(duration / hourMillis).append(":");
        // Trace 3,725,000 ms: 3,725,000 / 3,600,000 = 1 adds "1:", then mm:ss of the remainder
        // gives "02:05", so the result is "1:02:05".
        String format = "mm:ss";
        sdf = new SimpleDateFormat(format);
        // UTC keeps the device time zone from shifting an epoch-based Date, so it formats as
        // elapsed time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        finalOutput.append(sdf.format(date));
        return finalOutput.toString();
    }

    /**
     * Format the duration in milliseconds using locale-aware rules and minimum units. Uses ICU's MeasureFormat on
     * Android Nougat, will return null on older versions.
     */
    public static String formatMeasure(long duration, int unitLength) {
        // Not available before Nougat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;

        MeasureFormat.FormatWidth width;
        // 20, 30 and 40 map to SHORT, 50 to NARROW, and 10 and any other value to WIDE.
        switch (unitLength) {
            case 20:
            case 30:
            case 40:
                width = MeasureFormat.FormatWidth.SHORT;
                break;

            case 50:
                width = MeasureFormat.FormatWidth.NARROW;
                break;

            case 10:
            default:
                width = MeasureFormat.FormatWidth.WIDE;
        }

        MeasureFormat mf = MeasureFormat.getInstance(Locale.getDefault(), width);
        if (duration >= hourMillis) {
            int hours = (int)(duration / hourMillis);
            // Minutes are truncated here, so 5,459,000 ms gives 1 hour 30 minutes.
            int minutes = (int)((duration % hourMillis) / (1000 * 60));
            return mf.formatMeasures(new Measure(hours, MeasureUnit.HOUR), new Measure(minutes, MeasureUnit.MINUTE));
        } else if (duration >= 1000 * 60) {
            // Adding half a minute rounds to the nearest minute: 89,999 ms gives 1 and 90,000 ms
            // gives 2.
            int minutes = (int)((duration + 1000 * 30) / (1000 * 60));
            return mf.format(new Measure(minutes, MeasureUnit.MINUTE));
        } else {
            // This rounds to the nearest second, so 59,700 ms gives "60 seconds" because it is
            // still below the minute branch.
            int seconds = (int)((duration + 500) / 1000);
            return mf.format(new Measure(seconds, MeasureUnit.SECOND));
        }
    }

    public static String wrapText(String text) {
        // text must be non-null. Trimming means a leading space can never be chosen as the break.
        text = text.trim();
        int length = text.length();
        int center = length / 2;
        int forward = text.indexOf(' ', center);
        int backward = text.lastIndexOf(' ', center);
        int breakIndex;
        // The space nearest the center wins, and ties go to the backward one. For "Sunday Morning
        // Service", center is 11, forward is 14 and backward is 6, so 3 < 5 breaks at 14 into
        // "Sunday Morning" and "Service". Text with no space comes back unchanged.
        if (forward > 0 && forward - center < center - backward)
            breakIndex = forward;
        else if (backward > 0)
            breakIndex = backward;
        else
            return text;
        return text.substring(0, breakIndex) + "\n" + text.substring(breakIndex + 1);
    }

    public static String getValueIgnoreCase(String key, Map<String, String> map) {
        if (map != null && key != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // The first match in the map's iteration order wins when keys differ only in case.
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    public static String formatDate(Date date, boolean shortFormat) {
        String dateString = null;
        if (date != null) {
            int format;
            // Dates from today show only the abbreviated time, and any other day shows only the
            // date.
            if (DateUtils.isToday(date.getTime()))
                format = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME;
            else
                format = DateUtils.FORMAT_SHOW_DATE;

            if (shortFormat)
                format |= DateUtils.FORMAT_ABBREV_ALL;

            // Null input skips formatting and returns null.
            dateString = DateUtils.formatDateTime(TheChurchApp.getAppContext(), date.getTime(), format);
        }
        return dateString;
    }

    // Same as equals(x,y), but handles null values.
    public static boolean equalsSafe(String s1, String s2) {
        // Two nulls compare equal, and a null never equals a non-null.
        return (s1 == s2 || (s1 != null && s1.equals(s2)));
    }

    public static Map<String, String> parseAttributes(String input) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (StringUtil.isNotEmpty(input)) {
            // Each match is a lazy key up to the first =", a lazy value up to the next quote, then
            // an optional comma and whitespace. For example, a="1", b="2" gives {a=1, b=2}. A
            // repeated key keeps its last value.
            Pattern pattern = Pattern.compile("(.+?)=\"(.+?)\",?\\s*", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            // The pattern has exactly two groups, so the loop runs for as long as find succeeds.
            while(matcher.find() && matcher.groupCount() > 1) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                attributes.put(key, value);
            }
        }

        return attributes;
    }
}
