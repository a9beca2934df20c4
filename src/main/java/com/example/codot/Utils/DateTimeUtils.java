/*
 * Formats the current time in the device's zone in the two text forms the player sends.
 */
package com.example.codot.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /** The device's local date and time, e.g. 2026-12-15 21:22:31. */
    public static String getCurrentLocalDateTime() {
        // A new formatter on each call, so no formatter is shared across threads; Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The device's local date and time in ISO-8601 with its zone offset, e.g. 2026-12-15T21:22:31+01:00. */
    public static String getCurrentLocalDateTimeStamp() {
        // XXX writes Z instead of +00:00 when the offset is zero.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }
}
