/*
 * Parses the server reply to a user login. On code 200 it reads the shiTuInfo object inside biz,
 * keeps its raw JSON, and stores its userId, openid, nickName and image through SdkInfo and
 * UserStorage. The weChatUserId from biz, when non-empty, becomes the SDK's userId; otherwise only
 * an error is logged. Other codes fill only actionId, code and msg.
 */
package com.obnorex.merge.http.user;

import android.text.TextUtils;

import com.obnorex.merge.http.protocol.BaseResponse;
import com.obnorex.merge.storage.UserStorage;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录响应
 */
public final class UserLoginResponse extends BaseResponse {
    /**
     * Raw text of the whole shiTuInfo object, and the only one of these values that is public.
     */
    public String shiTuInfoJson;
    private String userId;
    private String openId;
    private String nickName;
    private String avatarUrl;
    private String expEndTime;
    private String createdTime;

    @Override
    public final void parse(String data) {
        if(TextUtils.isEmpty(data)) {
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
                    JSONObject shiTuObj = bizObj.optJSONObject("shiTuInfo");
                    this.shiTuInfoJson = shiTuObj.toString();
                    // Unlike the WeChat login reply, these values are passed to storage even when
                    // empty, since optString returns an empty string for missing keys.
                    SdkInfo.shiTuUserId = this.userId = shiTuObj.optString("userId");
                    UserStorage.saveShiTuUserId(SdkInfo.getActivity(), this.userId);
                    SdkInfo.openId = this.openId = shiTuObj.optString("openid");
                    UserStorage.saveOpenId(SdkInfo.getActivity(), this.openId);
                    this.nickName = shiTuObj.optString("nickName");
                    UserStorage.saveNickName(SdkInfo.getActivity(), this.nickName);
                    this.avatarUrl = shiTuObj.optString("image");
                    UserStorage.saveAvatar(SdkInfo.getActivity(), this.avatarUrl);
                    // expEndTime and createdTime are kept only on this object and are not
                    // persisted.
                    this.expEndTime = shiTuObj.optString("expEndTime");
                    this.createdTime = shiTuObj.optString("createdAt");
                    String wechatUserId = bizObj.optString("weChatUserId");
                    // An empty weChatUserId leaves the previous SdkInfo.userId untouched.
                    if (!TextUtils.isEmpty(wechatUserId)) {
                        UserStorage.saveUserId(SdkInfo.getActivity(), wechatUserId);
                        SdkInfo.userId = wechatUserId;
                        return;
                    }

                    LogInfo.error("weChat user is null");
                }

                return;
            }
        } catch (JSONException e) {
            LogInfo.error("user login response: " + e.getMessage());
        }
    }

    public final String getMsg() {
        return this.msg;
    }
}
