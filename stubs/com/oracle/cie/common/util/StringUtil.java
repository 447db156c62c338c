/*
 * Small stand-in for the StringUtil class of an outside utility library: only the members this
 * project calls, written from their callers.
 */
package com.oracle.cie.common.util;

public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * True for null or a zero-length string.
     */
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
