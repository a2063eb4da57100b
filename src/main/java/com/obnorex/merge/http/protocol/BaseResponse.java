/*
 * Holds the fields that every reply shares; subclasses fill them in parse from the reply text.
 */
package com.obnorex.merge.http.protocol;

/**
 * 响应基类
 */
public abstract class BaseResponse {
    public int actionId;
    public int code;
    public String msg;

    public abstract void parse(String data);
}
