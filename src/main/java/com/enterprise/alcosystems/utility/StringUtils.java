/*
 * Pads a string with a repeated character up to a minimum length, on the left or the right; null
 * input and strings already at or past the length come back unchanged and are never truncated.
 */
package com.enterprise.alcosystems.utility;

import java.util.Arrays;

public final class StringUtils {

    private StringUtils() {
        //Utility class, no instances
    }

    public static String padString(final String sourceString, final int desiredLength,
                                   final char paddingString, final boolean isPaddedOnLeftSide) {
        if (sourceString == null) {
            return sourceString;
        }
        int diff = desiredLength - sourceString.length();
        if (diff <= 0) {
            return sourceString;
        }
        StringBuilder builder = new StringBuilder(sourceString);
        char[] chars = new char[diff];
        Arrays.fill(chars, paddingString);
        // Example: "7" with length 3, '0' and left padding becomes "007", and with right padding
        // it becomes "700".
        if (isPaddedOnLeftSide) {
            builder.insert(0, chars);
        } else {
            builder.append(chars);
        }
        return builder.toString();
    }
}
