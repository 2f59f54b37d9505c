/*
 * Static date helpers: millisecond constants, differences in minutes, days and weeks, conversions
 * of a date to the start (00:00:00.000) or end (23:59:59.999) of its day, and formatting from the
 * device's date and time settings. All day-boundary methods use Calendar.getInstance, so
 * boundaries follow the default time zone, and they share setBeginTime and setEndTime. The
 * formatting methods go through getSystemDateFormat, which takes the system date pattern, removes
 * the weekday, adjusts it for some manufacturers and for Chinese month names, and optionally
 * appends the system time pattern.
 */
package com.cyrobex.tdlink.cs.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

public class DateUtils {

    public final static long MINUTE_IN_MILLIS = 60 * 1000;
    public final static long SECOND_IN_MILLIS = 1000;
    public final static long DAY_IN_MILLIS = 24 * 60 * MINUTE_IN_MILLIS;
    /**
     * Offset zero within a day, the same value calculateTimeInMillis(0, 0) returns.
     */
    public final static long DAY_BEGIN_IN_MILLIS = 0;

    /**
     * The absolute value makes argument order irrelevant, and integer division truncates: 90,000
     * ms gives 1, and 59,999 ms gives 0.
     */
    public static long calculateDefferenceInMinutes(long startTime, long endTime) {
        return Math.abs(endTime - startTime) / MINUTE_IN_MILLIS;
    }

    /**
     * Counts inclusively on raw milliseconds: the same instant gives 1, exactly 24 hours apart
     * gives 2, and 23 hours apart still gives 1. Division truncates toward zero, so an end up to a
     * day before the start also gives 1.
     */
    public static long calculateDifferenceDays(Date start, Date end) {
        long systemMillisA = start.getTime();
        long systemMillisZ = end.getTime();
        return (systemMillisZ - systemMillisA) / DAY_IN_MILLIS + 1;
    }

    /**
     * Rounds the day count up to whole weeks with a minimum of 1: 1 to 7 days give 1, 8 gives 2,
     * 14 gives 2, 15 gives 3.
     */
    public static int calculateDifferenceWeeks(Date start, Date end) {
        int days = (int) calculateDifferenceDays(start, end);
        return days > 7 ? days % 7 == 0 ? days / 7 : 1 + days / 7 : 1;
    }

    /**
     * Parses with the US locale so month and weekday names are read in English; a ParseException
     * is rethrown unchecked, so callers never get null back. Text after a parsable prefix is
     * ignored by DateFormat.parse.
     */
    public static Date convertStringToDate(String strDate, String formatString) {
        Date date = null;

        SimpleDateFormat format = new SimpleDateFormat(formatString, Locale.US);

        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        return date;
    }

    /**
     * Midnight at the start of today in the default time zone.
     */
    public static Date getCurrentDateToDateObj() {

        Calendar calendar = Calendar.getInstance();

        setBeginTime(calendar);

        return calendar.getTime();
    }

    public static long getCurrentDateToLongObj() {

        Calendar calendar = Calendar.getInstance();

        setBeginTime(calendar);

        return calendar.getTimeInMillis();
    }

    public static String getCurrentDateToStringObj() {

        Calendar calendar = Calendar.getInstance();

        setBeginTime(calendar);

        // The start-of-today instant as a decimal millisecond string.
        return String.valueOf(calendar.getTimeInMillis());
    }

    public static String getCurrentMillisecond() {
        return System.currentTimeMillis() + "";
    }

    /**
     * The date is passed to getSystemDateFormat as well as to format, because its Chinese-locale
     * branch formats that date to discover separators.
     */
    public static String getDateString(Context context, Locale locale, Date date, boolean hasTime,
            boolean hasSecond) {
        SimpleDateFormat format = getSystemDateFormat(context, locale, date, hasTime, hasSecond);
        return format.format(date);

    }

    public static String getDateToMillisecondString(long timeInMillis) {

        return String.valueOf(timeInMillis);
    }

    /**
     * Same as getDayBeginToLongObj but accepts or returns other types; all of these keep the
     * calendar day and zero the time fields.
     */
    public static Date getDayBeginToDateObj(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setBeginTime(calendar);

        return calendar.getTime();
    }

    public static Date getDayBeginToDateObj(long timeInMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        setBeginTime(calendar);

        return calendar.getTime();
    }

    public static long getDayBeginToLongObj(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setBeginTime(calendar);

        return calendar.getTimeInMillis();
    }

    public static String getDayBeginToStringObj(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setBeginTime(calendar);

        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * End of the same calendar day, e.g. any time on a given day becomes 23:59:59.999 of that day.
     */
    public static Date getDayEndToDateObj(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setEndTime(calendar);

        return calendar.getTime();
    }

    public static Date getDayEndToDateObj(long timeInMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        setEndTime(calendar);

        return calendar.getTime();
    }

    public static long getDayEndToLongObj(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setEndTime(calendar);

        return calendar.getTimeInMillis();
    }

    public static String getDayEndToStringObj(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setEndTime(calendar);

        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * Formats the date twice with the locale's short date format, once tracking the month field
     * and once the day field, clearing the buffer in between so both positions refer to the same
     * output. If the month appears after the day, the result uses "dd/MM", otherwise "MM/dd".
     */
    public static String getMonthDateString(Context context, Date currentDate) {

        SimpleDateFormat sdf;
        sdf = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
        StringBuffer buffer = new StringBuffer();

        FieldPosition fieldPosMonth = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
        FieldPosition fieldPosDay = new FieldPosition(java.text.DateFormat.DATE_FIELD);
        sdf.format(currentDate, buffer, fieldPosMonth);
        buffer.delete(0, buffer.length());
        sdf.format(currentDate, buffer, fieldPosDay);
        String str = "MM/dd";
        if (fieldPosMonth.getBeginIndex() > fieldPosDay.getBeginIndex())
            str = "dd/MM";
        sdf.applyPattern(str);
        String month = sdf.format(currentDate);
        return month;
    }

    public static String getTimeString(Context context, Date date) {
        SimpleDateFormat format = getSystemTimeFormat(context);
        return format.format(date);
    }

    /**
     * Formats the full system date and cuts out only the span the YEAR_FIELD position reports, so
     * the year keeps whatever digits the system pattern uses.
     */
    public static String getYearString(Context context, Locale locale, Date date) {
        SimpleDateFormat systemDateFormat = getSystemDateFormat(context, locale, date, false, false);
        StringBuffer buffer = new StringBuffer();
        FieldPosition year = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
        systemDateFormat.format(date, buffer, year);
        return buffer.substring(year.getBeginIndex(), year.getEndIndex());
    }

    public static boolean is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    private static SimpleDateFormat getSystemDateFormat(Context context, Locale locale, Date date,
            boolean hasTime, boolean hasSecond) {
        SimpleDateFormat format;

        // DATE_FORMAT may be unset; then the locale's short date format is used and its localized
        // pattern becomes the base that the later adjustments edit.
        String datePattern = Settings.System.getString(context.getContentResolver(),
                Settings.System.DATE_FORMAT);

        if (TextUtils.isEmpty(datePattern)) {

            format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);

            datePattern = format.toLocalizedPattern();

        } else {
            format = new SimpleDateFormat(datePattern, locale);
        }

        // Each adjustment below starts again from the original system pattern
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        if (manufacturer.contains("samsung") || manufacturer.contains("sony")) {
            format.applyLocalizedPattern(datePattern.replace("-", "/"));
        }

        // Removes a trailing weekday, e.g. "MM/dd/yyyy, EE" becomes "MM/dd/yyyy"; the next check
        // removes a leading one the same way.
        if (datePattern.contains(", EE")) {
            format.applyLocalizedPattern(datePattern.replace(", EE", ""));
        }

        if (datePattern.contains("EE, ")) {
            format.applyLocalizedPattern(datePattern.replace("EE, ", ""));
        }

        // For Chinese locales with a text month, the FULL date format is used to find, from the
        // formatted date itself, the single character that follows the year, the month and the
        // day. Each field must be followed by at least one character in that output, or substring
        // throws.
        if (datePattern.contains("MMM")
                && locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {

            StringBuffer buffer = new StringBuffer();

            SimpleDateFormat formatSys = (SimpleDateFormat) java.text.DateFormat.getDateInstance(
                    java.text.DateFormat.FULL, locale);

            FieldPosition year = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            FieldPosition month = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
            FieldPosition day = new FieldPosition(java.text.DateFormat.DATE_FIELD);

            formatSys.format(date, buffer, year);
            buffer.delete(0, buffer.length());
            formatSys.format(date, buffer, month);

            buffer.delete(0, buffer.length());
            formatSys.format(date, buffer, day);

            String yearSeperator = buffer.substring(year.getEndIndex(), year.getEndIndex() + 1);
            String monthSeperator = buffer.substring(month.getEndIndex(), month.getEndIndex() + 1);
            String daySeperator = buffer.substring(day.getEndIndex(), day.getEndIndex() + 1);

            // Reads back from format, so the rewrite starts from whichever adjustment was applied
            // last rather than the raw datePattern.
            datePattern = format.toLocalizedPattern();
            datePattern = datePattern.replace("yyyy", "yyyy" + yearSeperator);
            datePattern = datePattern.replace("MMM", "M" + monthSeperator);
            // Appends the day separator after every run of d; quoteReplacement keeps characters
            // such as $ or \ in the separator literal in replaceAll.
            datePattern = datePattern.replaceAll("d+", "$0" + Matcher.quoteReplacement(daySeperator));

            format.applyLocalizedPattern(datePattern);
        }

        // The time pattern is appended after a space; hasSecond inserts seconds after minutes,
        // e.g. "h:mm a" becomes "h:mm:ss a".
        if (hasTime) {
            SimpleDateFormat timeFormat = getSystemTimeFormat(context);
            if (hasSecond) {
                String timePattern = timeFormat.toLocalizedPattern();
                timePattern = timePattern.replace("mm", "mm:ss");
                timeFormat.applyLocalizedPattern(timePattern);
            }
            String pattern = format.toLocalizedPattern() + " " + timeFormat.toLocalizedPattern();
            format.applyLocalizedPattern(pattern);
        }

        return format;
    }

    private static SimpleDateFormat getSystemTimeFormat(Context context) {

        // Android's time format follows the device's 12-hour or 24-hour setting.
        SimpleDateFormat format = (SimpleDateFormat) android.text.format.DateFormat
                .getTimeFormat(context);

        return format;
    }

    private static void setBeginTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static void setEndTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    public static long calculateTimeInMillis(int hour, int minute) {
        // MINUTE_IN_MILLIS is long, so each product is widened to long; 1:30 gives 3,600,000 +
        // 1,800,000 = 5,400,000.
        long result = hour * 60 * MINUTE_IN_MILLIS + minute * MINUTE_IN_MILLIS;
        return result;
    }

    public static boolean isAcrossOneDay(long bTime, long eTime) {
        // Both values are offsets within one day; a begin later than the end means the range wraps
        // past midnight, e.g. 79,200,000 (22:00) to 21,600,000 (06:00) gives true. An end of
        // exactly 0 gives false.
        if (bTime > eTime && bTime < DAY_IN_MILLIS && eTime > 0 && eTime < DAY_IN_MILLIS)
            return true;
        return false;
    }

}
