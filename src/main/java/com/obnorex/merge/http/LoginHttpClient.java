/*
 * Sends a login request to the server's /login path through ReportHttpClient.post and reports
 * whether the parsed reply carried code 200. The constructor only logs when it is a retry.
 */
package com.obnorex.merge.http;

import com.obnorex.merge.http.protocol.BaseRequest;
import com.obnorex.merge.http.protocol.BaseResponse;
import com.obnorex.merge.http.protocol.WeChatLoginResponse;
import com.obnorex.merge.http.user.UserLoginRequest;
import com.obnorex.merge.http.user.UserLoginResponse;
import com.obnorex.merge.util.LogInfo;

/**
 * 登录请求：微信登录与用户登录，应答由对应的Response解析
 */
public final class LoginHttpClient {
    public LoginHttpClient(boolean retry) {
        if (retry) {
            LogInfo.info("retry login");
        }
    }

    public boolean send(BaseRequest request) {
        // Only a UserLoginRequest gets a UserLoginResponse. Every other request type, not just
        // WeChatLoginRequest, is parsed as a WeChat login reply.
        BaseResponse response = request instanceof UserLoginRequest ? new UserLoginResponse() : new WeChatLoginResponse();
        try {
            response.parse(ReportHttpClient.post("/login", request.buildBody()));
        } catch (Exception e) {
            LogInfo.error("login error: " + e);
        }
        // The result is false unless parse ran and set code to 200. This covers a network error
        // too, which skips parse.
        return response.code == 200;
    }
}
