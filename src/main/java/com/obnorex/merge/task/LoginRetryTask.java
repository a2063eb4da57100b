/*
 * Sends a login request through LoginHttpClient and, after each failure, schedules one more
 * attempt 60 seconds later until five retries are used, six attempts in all.
 */
package com.obnorex.merge.task;

import com.obnorex.merge.http.LoginHttpClient;
import com.obnorex.merge.http.protocol.BaseRequest;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录请求失败后重试
 */
public final class LoginRetryTask extends BaseTask {
    public BaseRequest request;
    public int retryCount;

    public LoginRetryTask(BaseRequest req) {
        this.request = req;
        this.retryCount = 5;
    }

    @Override
    protected final void execute() {
        // The flag is false only on the first attempt, while retryCount still holds its starting
        // value of 5; changing that start requires changing this comparison.
        LoginHttpClient httpTask = new LoginHttpClient(this.retryCount != 5);
        boolean isSuccess = httpTask.send(this.request);

        if (!isSuccess && this.retryCount > 0) {
            this.retryCount--;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    // 只跑这一次，结束定时线程
                    timer.cancel();
                    LoginRetryTask.this.execute();
                }
            }, 60000);
        }
    }
}
