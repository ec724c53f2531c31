/*
 * Null-tolerant string checks and conversions; most helpers treat null as empty.
 */
package app.ui.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Small string helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean notEmpty(String s) {
        return isNotEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String safeText(String s) {
        return orEmpty(s);
    }

    /** Collapses white space and trims, so that titles compare alike. */
    public static String normalize(String s) {
        // E.g. "  a\n\tb  " gives "a b".
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    /** A long name cut in the middle. */
    public static String shorten(String s) {
        // Up to 30 characters stay whole. A longer string keeps its first and last 14 characters
        // with an ellipsis between, 29 in all; e.g. a 40-character name loses its middle 12.
        if (s == null || s.length() <= 30) {
            return orEmpty(s);
        }
        return s.substring(0, 14) + "…" + s.substring(s.length() - 14);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as ff:
            // always two lowercase digits per byte.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** A time in milliseconds as a date and time. */
    public static String formatTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
