/*
 * Report with actionId 93003 that carries SdkInfo.userId, the event name and the position,
 * encrypted through encryptedBody.
 */
package com.obnorex.merge.http.protocol;

import com.obnorex.merge.util.SdkInfo;

/**
 * 推荐应用下载、安装上报
 */
public final class RecommendReportRequest extends BaseRequest {
    public String event;
    public int position;

    public RecommendReportRequest(String event, int position) {
        this.actionId = 93003;
        this.event = event;
        this.position = position;
    }

    @Override
    public final String buildBody() {
        // userId is read when the body is built, not when the request is created.
        return encryptedBody("userId", SdkInfo.userId, "event", this.event, "position", this.position);
    }
}
