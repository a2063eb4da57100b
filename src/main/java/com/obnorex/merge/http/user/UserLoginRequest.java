/*
 * Login request with actionId 93002. buildBody reads SdkInfo.userId at send time, so a userId
 * saved after construction is still sent.
 */
package com.obnorex.merge.http.user;

import com.obnorex.merge.http.protocol.BaseRequest;
import com.obnorex.merge.util.SdkInfo;

/**
 * 用户登录请求，携带微信登录保存的userId
 */
public final class UserLoginRequest extends BaseRequest {
    public UserLoginRequest() {
        this.actionId = 93002;
    }

    @Override
    public final String buildBody() {
        return encryptedBody("userId", SdkInfo.userId);
    }
}
