/*
 * Wraps android.util.Log behind one shared tag and a bitmask of enabled levels. Each logging
 * method checks its own bit in sLevel before forwarding the message.
 */
package com.elvarix.utils;

import android.util.Log;

public class Lg
{
    /**
     * Each level is a distinct bit, so levels combine with | and are tested with &.
     */
    private static final byte LEVEL_ASSERT = 0x1;
    private static final byte LEVEL_DEBUG = 0x10;
    private static final byte LEVEL_ERROR = 0x2;
    private static final byte LEVEL_INFO = 0x8;
    private static final byte LEVEL_VERBOSE = 0x20;
    private static final byte LEVEL_WARN = 0x4;

    private static String sTag = "zion_tag";
    /**
     * Defaults to 0x3f, every bit set, so all levels log until setLevel narrows them.
     */
    private static byte sLevel = LEVEL_ASSERT | LEVEL_ERROR | LEVEL_WARN
            | LEVEL_INFO | LEVEL_DEBUG | LEVEL_VERBOSE;

    public static void setTag(String tag)
    {
        // A null or empty tag is ignored and the previous tag stays in effect.
        if (tag != null && tag.length() > 0)
        {
            sTag = tag;
        }
    }

    public static void setLevel(byte level)
    {
        // Accepts only masks made from the six defined bits; for example 0x40 or a negative byte
        // is ignored.
        if (level >= 0 && level <= 0x3f)
        {
            sLevel = level;
        }
    }

    public static void v(String msg)
    {
        if ((sLevel & LEVEL_VERBOSE) > 0)
        {
            Log.v(sTag, msg);
        }
    }

    public static void d(String msg)
    {
        if ((sLevel & LEVEL_DEBUG) > 0)
        {
            Log.d(sTag, msg);
        }
    }

    public static void i(String msg)
    {
        if ((sLevel & LEVEL_INFO) > 0)
        {
            Log.i(sTag, msg);
        }
    }

    public static void w(String msg)
    {
        if ((sLevel & LEVEL_WARN) > 0)
        {
            Log.w(sTag, msg);
        }
    }

    public static void e(String msg)
    {
        if ((sLevel & LEVEL_ERROR) > 0)
        {
            Log.e(sTag, msg);
        }
    }
}
