package com.zenrolio.rope.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The current local time in the given SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss".
     * Digits are always ASCII, so callers may slice the result by position.
     */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Same as getCurrentDate: the current local time in the given pattern.
     */
    public static String getDate(String pattern) {
        return getCurrentDate(pattern);
    }
}
