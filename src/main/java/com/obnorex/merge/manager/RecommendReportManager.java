/*
 * Starts one RetryTask thread per report, with event "download" or "install" and the given
 * position. Each call returns before the request is sent, so callers get no result.
 */
package com.obnorex.merge.manager;

import com.obnorex.merge.http.protocol.RecommendReportRequest;
import com.obnorex.merge.task.RetryTask;

/**
 * 推荐应用下载、安装上报
 */
public final class RecommendReportManager {
    private static final RecommendReportManager INSTANCE = new RecommendReportManager();

    public static RecommendReportManager getInstance() {
        return INSTANCE;
    }

    public void reportDownloaded(int position) {
        new RetryTask(new RecommendReportRequest("download", position)).start();
    }

    public void reportInstall(int position) {
        new RetryTask(new RecommendReportRequest("install", position)).start();
    }
}
