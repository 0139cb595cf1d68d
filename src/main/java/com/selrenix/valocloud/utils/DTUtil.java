package com.selrenix.valocloud.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server timestamps are RFC 3339 ("2024-04-30T10:20:30Z", a fraction and a "+hh:mm" offset are
 * accepted). Local times are seconds since the epoch, as MediaStore's DATE_MODIFIED and
 * File.lastModified() / 1000.
 */
public class DTUtil {

    private static SimpleDateFormat getFormat(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Seconds since the epoch as a UTC string, e.g. 1714472430 gives "2024-04-30T10:20:30Z".
     */
    public static String getISODateString(long seconds) {
        return getFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(seconds * 1000));
    }

    /**
     * Milliseconds since the epoch; the fraction of a second is dropped. Null or an unreadable
     * string gives 0.
     */
    public static long getTimestampMs(String isoDate) {
        if (isoDate == null)
            return 0;
        String s = isoDate.trim()
                .replaceFirst("\\.\\d+", "")
                .replaceFirst("[Zz]$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return getFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Whole seconds since the epoch, comparable with getISODateString's argument.
     */
    public static long getTimestamp(String isoDate) {
        return getTimestampMs(isoDate) / 1000;
    }
}
