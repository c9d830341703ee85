/*
 * Null-safe equality and hash helpers. equals matches Objects.equals, with a manual fallback below
 * API 19, and hashObjects delegates to Arrays.hashCode.
 */
package com.obnomex.util;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class HashEq {

    public static boolean equals(Object o1, Object o2) {
        boolean result;
        if(Build.VERSION.SDK_INT >= 19) {
            result = Objects.equals(o1, o2);
        } else {
            result = o1 == o2 || o1 != null && o1.equals(o2);
        }

        return result;
    }

    public static int hashLongs(long... values) {
        if(values == null) {
            return 0;
        } else {
            long hash = 1L;

            long element;
            for(int i = 0; i < values.length; ++i) {
                element = values[i];
                // Full 64-bit values are mixed and truncated once, e.g. hashLongs(2, 3) =
                // (31+2)*31+3 = 1026.
                hash = hash * 31L + element;
            }

            return (int)hash;
        }
    }

    public static int hashObjects(Object... values) {
        return Arrays.hashCode(values);
    }
}
