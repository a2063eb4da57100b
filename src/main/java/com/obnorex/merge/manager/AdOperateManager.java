/*
 * Counts impressions per recommendation id in the "obnorex_ad" preferences of the Activity held by
 * SdkInfo, with one integer key per id.
 */
package com.obnorex.merge.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnorex.merge.util.SdkInfo;

/**
 * 推荐应用展示计数
 */
public final class AdOperateManager {
    private static final AdOperateManager INSTANCE = new AdOperateManager();

    public static AdOperateManager getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized keeps two calls in this process from reading the same old count. For example,
     * id 7 seen once before moves key recommend_impression_7 from 1 to 2. SdkInfo.setActivity must
     * have run first.
     */
    public synchronized void countRecommendImpression(int recommendId, int position) {
        SharedPreferences prefs = SdkInfo.getActivity().getSharedPreferences("obnorex_ad", Context.MODE_PRIVATE);
        String key = "recommend_impression_" + recommendId;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
