/*
 * A typed single-method callback that receives one result per SDK call.
 */
package com.obvalin.sdk;

/**
 * 一次SDK调用的结果回调，每次调用运行一次
 */
public interface Callback<T> {
    void run(T result);
}
