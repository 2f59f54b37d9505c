/*
 * Stateless static helpers for numbers: percent formatting and parsing, conversion of a height
 * between feet and inches and centimetres, decimal rounding, pattern formatting and an in-place
 * quicksort of an int array. convertPercentToInt builds on convertPercentToString, and
 * convertImperialToMetric builds on round. The PATTERN constants are DecimalFormat patterns meant
 * for convertValueToString.
 */
package com.cyrobex.tdlink.cs.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class MathUtils {

    public static final String PATTERN_1 = "###";
    public static final String PATTERN_2 = "#0.0";
    public static final String PATTERN_3 = "##";
    public static final String PATTERN_4 = "##0.0";

    /**
     * The percent text is parsed as a whole number; 0.456 with fieldNumber 0 becomes "45" and then
     * 45.
     */
    public static int convertPercentToInt(double value, int fieldNumber) {

        String pvtStr = convertPercentToString(value, fieldNumber, false);

        return Integer.parseInt(pvtStr);
    }

    /**
     * The percent format multiplies by 100 and FLOOR truncates, so 0.1239 with fieldNumber 1 gives
     * "12.3%", or "12.3" when symbol is false.
     */
    public static String convertPercentToString(double value, int fieldNumber, boolean symbol) {
        NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
        nf.setRoundingMode(RoundingMode.FLOOR);

        if (fieldNumber > 0) {
            nf.setMaximumFractionDigits(fieldNumber);
            nf.setMinimumFractionDigits(fieldNumber);
        } else
            nf.setParseIntegerOnly(true);
        String strResult = nf.format(value);

        return (symbol == true) ? strResult : strResult.replace("%", "");
    }

    public static double convertStringToValue(String value) {
        NumberFormat unitsFormat = NumberFormat.getInstance(Locale.getDefault());

        try {
            return unitsFormat.parse(value).doubleValue();
        } catch (Exception e) {
            // Any parse failure, including null or non-numeric text, returns -1.
            return -1;
        }
    }

    /**
     * 5 ft 9 in is 69 in, 175.26 cm, and round(…, 1) gives 175.3.
     */
    public static float convertImperialToMetric(int ft, int inch) {
        float result;
        int totalInches = (ft * 12) + inch;
        result = (float) round(totalInches * 2.54, 1);

        return result;
    }

    public static HashMap<String, Integer> convertMetricToImperial(int value) {

        HashMap<String, Integer> mapResult = new HashMap<>();
        // The centimetres are rounded to whole inches before splitting. For 175 cm, 175/2.54 =
        // 68.9 gives 69 in, which is 5 ft 9 in.
        long totalInches = Math.round(value / 2.54);
        mapResult.put("FT", (int) (totalInches / 12));
        mapResult.put("IN", (int) (totalInches % 12));

        return mapResult;
    }

    public static String convertValueToString(double value, String pattern) {

        DecimalFormat df = new DecimalFormat(pattern);
        //round up value like 31.84~31.849 to 31.8
        df.setRoundingMode(RoundingMode.HALF_UP);

        return df.format(value);
    }

    // quick sort
    public static void quick(int[] str) {
        sort(str, 0, str.length - 1);
    }

    /**
     * this function provides rounding of double values to the number of DECIMAL
     * PLACE PRECISION specified by the scale parameter.
     */
    public static double round(double d, int scale) {
        if (scale > 0) {
            // Adding 0.5 before the long cast rounds half up: 175.26 at scale 1 gives 1752.6 + 0.5
            // = 1753.1, then 1753 and 175.3.
            return (long) (d * Math.pow(10, scale) + 0.5) / Math.pow(10, scale);
        } else if (scale == 0) {
            return Math.round(d);
        } else {
            throw new RuntimeException("scale parameter must be positive or zero");
        }
    }

    // quick sort of str between Left and Right
    private static void sort(int[] str, int Left, int Right) {
        if (Left < Right) {
            // The first element is the pivot; low moves right past smaller values and high moves
            // left past larger ones, and out-of-place pairs are swapped until the two indexes
            // cross.
            int pivot = Left; // 基准
            int low = Left;
            int high = Right + 1;
            while (true) {                                  //以基准点（即基准位置的元素）
                do                                          //重复比较最高位与最低位进行调换，直至比较至基准点为止
                    low++;
                while (low < str.length && str[low] < str[pivot]);

                do
                    high--;
                while (high > -1 && str[high] > str[pivot]);

                if (low >= high)                            //基准点结束
                    break;

                swap(str, low, high);
            }

            // high is the pivot's final slot, so the pivot is swapped there and each side is
            // sorted separately.
            swap(str, Left, high);
            sort(str, Left, high - 1);
            sort(str, high + 1, Right);
        }
    }

    private static void swap(int[] str, int low, int high) {
        int tmp = str[low];
        str[low] = str[high];
        str[high] = tmp;
    }

    /**
     * Returns a ratio, not a percent, and 0 unless both arguments are positive; 30 and 120 give
     * 0.25, which convertPercentToString would show as "25".
     */
    public static double calcPercent(double value, double unit) {
        double result = 0;

        if (value > 0 && unit > 0) {
            result = value / unit;
        }

        return result;
    }

}
