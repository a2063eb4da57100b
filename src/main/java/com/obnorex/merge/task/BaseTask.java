/*
 * Runs execute on this thread once start is called; calling run directly would execute on the
 * caller's thread instead.
 */
package com.obnorex.merge.task;

/**
 * 任务基类：start() 在独立线程中执行 execute()，网络请求不能在主线程
 */
public abstract class BaseTask extends Thread {
    protected abstract void execute();

    @Override
    public final void run() {
        execute();
    }
}
