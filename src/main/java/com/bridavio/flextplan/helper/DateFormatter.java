/*
 * Thin wrappers over SimpleDateFormat. A new formatter is built on every call, so no formatter
 * instance is shared between threads.
 */
package com.bridavio.flextplan.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with a pattern in the default locale.
 */
public final class DateFormatter
{
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date parse(String text, String pattern) {
        try {
            // DateFormat.parse(String) may stop before the end of the text, so extra trailing
            // characters after a match do not cause null.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the same result as parse, including null on a mismatch.
     */
    public static Date parseDate(String text, String pattern) {
        return parse(text, pattern);
    }
}
