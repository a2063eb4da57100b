/*
 * Base64-encodes bytes without line breaks, so results can be joined end to end and embedded in
 * JSON strings.
 */
package com.obnorex.merge.util;

import android.util.Base64;

/**
 * Base64编码，不换行
 */
public final class EncodeUtil {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
