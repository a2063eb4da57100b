/*
 * Writes login results as strings to the private "obnorex_user" preferences file, one fixed key
 * per value. Every public method goes through save, so all of them share that one file.
 */
package com.obnorex.merge.storage;

import android.content.Context;

/**
 * 用户信息保存在SharedPreferences
 */
public final class UserStorage {
    private static final String PREFS = "obnorex_user";

    public static void saveOpenId(Context context, String openId) {
        save(context, "openId", openId);
    }

    public static void saveUserId(Context context, String userId) {
        save(context, "userId", userId);
    }

    public static void saveShiTuUserId(Context context, String shiTuUserId) {
        save(context, "shiTuUserId", shiTuUserId);
    }

    public static void saveNickName(Context context, String nickName) {
        save(context, "nickName", nickName);
    }

    public static void saveAvatar(Context context, String avatar) {
        save(context, "avatar", avatar);
    }

    private static void save(Context context, String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // read right after it, even from another instance for the same file, already sees the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
