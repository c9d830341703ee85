/*
 * Lenient string parsers that do not throw on bad input. Each returns the caller's default, or
 * null for the array and JSON helpers, when the text is null, malformed or out of range. Boolean
 * parsing accepts "1", "0", "true" and "false" in any letter case.
 */
package com.obnomex.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parse {

    public static final String BOOL_TRUE_1 = "1";
    public static final String BOOL_FALSE_0 = "0";
    public static final String BOOL_TRUE = "true";
    public static final String BOOL_FALSE = "false";

    /**
     * For example, "TRUE" gives true, "0" gives false, and "yes" or null gives dflt.
     */
    public static boolean bool(String string, boolean dflt) {
        boolean result;

        if (string == null) {
            result = dflt;
        } else if (string.equalsIgnoreCase(BOOL_TRUE_1)) {
            result = true;
        } else if (string.equalsIgnoreCase(BOOL_FALSE_0)) {
            result = false;
        } else if (string.equalsIgnoreCase(BOOL_TRUE)) {
            result = true;
        } else if (string.equalsIgnoreCase(BOOL_FALSE)) {
            result = false;
        } else {
            result = dflt;
        }

        return result;
    }

    public static int integer(String string, int dflt) {
        int result;
        try {
            // Any parse failure gives dflt, including null text and overflow such as "2147483648".
            result = Integer.parseInt(string);
        }catch(Throwable t){
            result = dflt;
        }
        return result;
    }

    public static int [] integerArray(String value,String splitChar,int tokenDflt) {
        try
        {
            // splitChar is a regular expression, so characters such as "|" or "." must be escaped.
            // A null value throws here and the method returns null.
            String [] split = value.split(splitChar);
            int [] resArr = new int[split.length];
            for(int i=0;i< resArr.length;i++)
            {
                // A bad token becomes tokenDflt rather than failing the whole array; for example,
                // "1,x,3" split on "," with -1 gives {1, -1, 3}.
                resArr[i]= integer(split[i],tokenDflt);
            }
            return resArr;
        }catch(Throwable t)
        {

        }
        return null;
    }

    public static JSONObject jsonObjectOrArray1stJSONObject(String value)
    {
        try
        {
            // Tries a JSON object first.
            return new JSONObject(value);
        }catch(Throwable t)
        {
            try{
                JSONArray ar = new JSONArray(value);
                // Otherwise it takes element 0 of a JSON array. An empty array, a non-object first
                // element or unparsable text ends in null.
                return ar.getJSONObject(0);
            }catch(Throwable t1)
            {

            }
        }

        return null;
    }

    public static long longInteger(String string, long dflt) {

        long result;
        try {
            result = Long.parseLong(string);
        }catch(Throwable t){
            result = dflt;
        }
        return result;
    }

    public static int integer(String string, int radix, int dflt) {
        int result;
        try {
            // For example, "ff" with radix 16 gives 255, and "fg" gives dflt.
            result = Integer.parseInt(string, radix);
        }catch(Throwable t){
            result = dflt;
        }
        return result;
    }

    public static long longInteger(String string, int radix, long dflt) {
        long result;
        try {
            result = Long.parseLong(string, radix);
        }catch(Throwable t){
            result = dflt;
        }
        return result;
    }
}
