/*
 * Login request with actionId 93001 whose encrypted body holds the given code beside projectId and
 * channel.
 */
package com.obnorex.merge.http.protocol;

/**
 * 微信登录请求，携带游戏从微信获得的授权code
 */
public final class WeChatLoginRequest extends BaseRequest {
    public String code;

    public WeChatLoginRequest(String code) {
        this.actionId = 93001;
        this.code = code;
    }

    @Override
    public final String buildBody() {
        return encryptedBody("code", this.code);
    }
}
