/*
 * Formats a Date with a PHP-style format string of single letters, read from the settings or
 * defaulting to month name, day and four-digit year. parse first splits the date into fields
 * stored on the single shared instance. It then walks the format one character at a time:
 * parseString replaces each known letter and any other character is copied as it is. parseString
 * reads the fields parse stored, so it must run after them within the same call.
 */
package com.zalverel.tools;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WordpressDate {

    private static WordpressDate wordpressDate;

    private int day;
    private int month;
    private int year;
    private int hour;
    private int hourOfDay;
    private int minutes;
    private int seconds;

    private static final String DEFAULT_DATE_FORMAT = "F j, Y";

    private WordpressDate() {

    }

    public static WordpressDate getInstance() {
        if (wordpressDate == null) wordpressDate = new WordpressDate();
        return wordpressDate;
    }

    public String parse(Date date) {
        String dateFormat = SettingsUtils.getDateFormat();
        // A null or empty setting falls back to the default format.
        if (TextUtils.isEmpty(dateFormat)) dateFormat = DEFAULT_DATE_FORMAT;
        String dateString = "";

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        // HOUR is 0-11; the 12-hour letters print noon and midnight as 12.
        hour = calendar.get(Calendar.HOUR);
        if (hour == 0) hour = 12;
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) ;
        minutes = calendar.get(Calendar.MINUTE);
        seconds = calendar.get(Calendar.SECOND);

        char val;
        for (int i = 0; i < dateFormat.length(); i++) {
            val = dateFormat.charAt(i);
            // Letters without a mapping return an empty string and are copied literally, so commas
            // and spaces pass through. No escape character exists: a backslash is copied and the
            // letter after it is still replaced.
            String parsedVal = parseString(val, date);
            if (TextUtils.isEmpty(parsedVal)) dateString += val;
            else dateString += parsedVal;
        }
        return dateString;
    }

    private String parseString(char val, Date date) {
        String string;

        switch (val) {
            case 'A': //AM or PM
                // The marker text depends on the default locale; its case is forced after
                // formatting.
                string = new SimpleDateFormat("a", Locale.getDefault()).format(date).toUpperCase();
                break;
            case 'a': //am or pm
                string = new SimpleDateFormat("a", Locale.getDefault()).format(date).toLowerCase();
                break;
            case 'c':   //ISO 8601 date
                // Z gives an offset such as +0200 without a colon.
                string = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.getDefault()).format(date);
                break;
            case 'D': //Sun, Mon, Tue, Wed, Thu, Fri, Sat
                string = new SimpleDateFormat("EEE", Locale.getDefault()).format(date);
                break;
            case 'd': //01-31
                string = String.format("%02d", day);
                break;
            case 'F':   //January, February, March, ...
                string = new SimpleDateFormat("MMMM", Locale.getDefault()).format(date);
                break;
            case 'G':   //0-23
                string = "" + hourOfDay;
                break;
            case 'g':   //1-12
                string = "" + hour;
                break;
            case 'H':   //00-23
                string = String.format("%02d", hourOfDay);
                break;
            case 'h':   //01-12
                string = String.format("%02d", hour);
                break;
            case 'i':   //00-59
                string = String.format("%02d", minutes);
                break;
            case 'j': //1-31
                string = "" + day;
                break;
            case 'l':   //Sunday, Monday, Tuesday, ...
                string = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
                break;
            case 'M':   //Jan, Feb, Mar, ...
                string = new SimpleDateFormat("MMM", Locale.getDefault()).format(date);
                break;
            case 'm':   //01-12
                string = String.format("%02d", month);
                break;
            case 'n':   //1-12
                string = "" + month;
                break;
            case 'S':   //English ordinal suffix for the day of the month, 2 characters
                string = getDayOfMonthSuffix();
                break;
            case 'T':   //default time zone display name
                // Long display name of the device's time zone, not of the zone the date came from.
                string = TimeZone.getDefault().getDisplayName();
                break;
            case 'r':   //RFC 2822 formatted date e.g. Thu, 21 Dec 2000 16:01:07 +0200
                string = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.getDefault()).format(date);
                break;
            case 's':   //00-59
                string = String.format("%02d", seconds);
                break;
            case 'Y': //four digits
                string = "" + year;
                break;
            case 'y':   //two digits
                // Example: year 1905 gives 5, printed as 05.
                string = String.format("%02d", year % 100);
                break;
            default:
                string = "";
                break;
        }

        return string;
    }

    /**
     * Days 11, 12 and 13 take th before the last-digit rule applies; e.g. 22 gives nd, 12 gives th
     * and 31 gives st.
     */
    private String getDayOfMonthSuffix() {
        // Out-of-range days get no suffix.
        if (day < 1 || day > 31) return "";
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
