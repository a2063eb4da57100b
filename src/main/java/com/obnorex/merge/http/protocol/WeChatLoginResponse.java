/*
 * Parses the server reply to a WeChat login, copying actionId, code and msg into the base fields
 * and, on code 200, taking openid, access_token and userid from biz. Non-empty openid and userid
 * are pushed into both SdkInfo and UserStorage so later requests carry them.
 */
package com.obnorex.merge.http.protocol;

import android.text.TextUtils;

import com.obnorex.merge.storage.UserStorage;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录响应
 */
public final class WeChatLoginResponse extends BaseResponse {
    public String openId;
    public String accessToken;
    public String userId;

    @Override
    public final void parse(String data) {
        // Empty or null input leaves every field at its previous value.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            this.actionId = jsonObject.optInt("actionId");
            this.code = jsonObject.optInt("code");
            this.msg = jsonObject.optString("msg");
            if (this.code == 200) {
                JSONObject bizObj = jsonObject.optJSONObject("biz");
                if (bizObj != null) {
                    this.openId = bizObj.optString("openid");
                    // optString yields an empty string for a missing key, so an absent openid
                    // never overwrites the stored one.
                    if (!TextUtils.isEmpty(this.openId)) {
                        SdkInfo.openId = this.openId;
                        UserStorage.saveOpenId(SdkInfo.getActivity(), this.openId);
                    }
                    this.accessToken = bizObj.optString("access_token");
                    this.userId = bizObj.optString("userid");
                    LogInfo.error("server userId:" + this.userId);
                    if (!TextUtils.isEmpty(this.userId)) {
                        UserStorage.saveUserId(SdkInfo.getActivity(), this.userId);
                        SdkInfo.userId = this.userId;
                    }
                }

                return;
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; fields set before the failure keep their new values.
            LogInfo.error("weChat login response: " + e.getMessage());
        }
    }

    public final String getMsg() {
        return this.msg;
    }
}
