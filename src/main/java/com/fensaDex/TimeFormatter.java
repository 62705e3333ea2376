package com.fensaDex;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
final class TimeFormatter {
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
