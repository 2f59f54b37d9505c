/*
 * Static helpers with no shared state: an emptiness check on a TextView's text, string and
 * StringBuilder building, small list builders, putting three doubles into a map, and typed reads
 * of a named Cursor column. The private constructor keeps the class from being instantiated.
 */
package app.util;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Small helpers for text fields, string building, lists of names and cursor columns.
 */
public final class ValueHelper {

    private ValueHelper() {
    }

    /**
     * True when the text has length zero; whitespace counts as text, so a field holding only
     * spaces is not empty.
     */
    public static boolean isTextEmpty(TextView view) {
        return TextUtils.isEmpty(view.getText().toString());
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    // text followed by separator, ready for the next part
    public static StringBuilder startBuilder(String text, String separator) {
        return new StringBuilder(text).append(separator);
    }

    /**
     * Appends the decimal digits of value and returns the builder's whole content, which the
     * builder keeps; e.g. a builder holding "BP-" and 7 give "BP-7".
     */
    public static String appendInt(int value, StringBuilder builder) {
        return builder.append(value).toString();
    }

    public static String concatStrings(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static ArrayList<String> listOfFive(String a, String b, String c, String d, String e) {
        return new ArrayList<String>(Arrays.asList(a, b, c, d, e));
    }

    public static void addFourStrings(List<String> list, String a, String b, String c, String d) {
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);
    }

    /**
     * The list is fixed-size and backed by values, so add or remove throws
     * UnsupportedOperationException, unlike listOfFive, which copies into an ArrayList.
     */
    public static List<String> toArray(String... values) {
        return Arrays.asList(values);
    }

    /**
     * Each double is boxed to Double; if two keys are equal, the later put wins, e.g. one key for
     * all three keeps only third.
     */
    public static void putThreeDoubles(double first, Map<String, Object> values, String firstKey, double second,
                                       String secondKey, double third, String thirdKey) {
        values.put(firstKey, first);
        values.put(secondKey, second);
        values.put(thirdKey, third);
    }

    /**
     * The cursor must already be on a row; a column name missing from the result throws
     * IllegalArgumentException from getColumnIndexOrThrow.
     */
    public static int getIntColumn(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLongColumn(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static double getDoubleColumn(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }
}
