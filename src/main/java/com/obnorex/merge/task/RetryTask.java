/*
 * Sends a report request through ReportHttpClient, calling ReportHttpClient.onFailure after each
 * failed attempt and retrying at most twice, a minute apart, for three attempts in all.
 */
package com.obnorex.merge.task;

import com.obnorex.merge.http.ReportHttpClient;
import com.obnorex.merge.http.protocol.BaseRequest;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 通用请求失败后重试
 */
public final class RetryTask extends BaseTask {
    public BaseRequest request;
    public int retryCount;

    public RetryTask(BaseRequest req) {
        this.request = req;
        this.retryCount = 2;
    }

    @Override
    protected final void execute() {
        // True on retries only, because retryCount equals its starting value of 2 just for the
        // first send.
        ReportHttpClient httpTask = new ReportHttpClient(this.retryCount != 2);

        boolean isSuccess = httpTask.send(this.request);

        if (!isSuccess) {
            ReportHttpClient.onFailure();
            if (this.retryCount > 0) {
                this.retryCount--;
                // A new Timer is created per retry, and the retry itself runs on that timer's
                // thread, not the caller's.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        // 只跑这一次，结束定时线程
                        timer.cancel();
                        RetryTask.this.execute();
                    }
                }, 60000);
            }
        }
    }
}
