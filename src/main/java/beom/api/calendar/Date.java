/*
 * Formats the current time as text using a caller-supplied SimpleDateFormat pattern.
 */
package beom.api.calendar;

import java.text.SimpleDateFormat;

public class Date {
    public static String getNowTime(String format) {
        java.util.Date date = new java.util.Date();
        // A malformed pattern throws IllegalArgumentException.
        SimpleDateFormat dayformat = new SimpleDateFormat(format);
        return dayformat.format(date);
    }
}
