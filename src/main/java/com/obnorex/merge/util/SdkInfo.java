/*
 * Static values shared by the whole SDK: the ids read into request bodies, the server base URL,
 * and the Activity used for preferences. Nothing synchronizes these fields. A task sees the values
 * written before its start() call.
 */
package com.obnorex.merge.util;

import android.app.Activity;

/**
 * 游戏传入的Activity、设备与用户标识，以及服务器地址
 */
public final class SdkInfo {
    public static String projectId;
    public static String channel;
    public static String androidId;
    public static String imei;
    public static String oaid;
    public static String trackingKey;
    public static String userId;
    public static String openId;
    public static String shiTuUserId;
    // 服务器地址，例如 http://host:port
    public static String serverUrl;

    /**
     * Held statically until the next setActivity call replaces it.
     */
    private static Activity activity;

    public static void setActivity(Activity activity) {
        SdkInfo.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }
}
