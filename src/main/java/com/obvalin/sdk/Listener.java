/*
 * A typed single-method listener that receives each session the SDK pushes.
 */
package com.obvalin.sdk;

/**
 * SDK主动推送的会话（收到的消息、状态变化等）的监听
 */
public interface Listener<T> {
    void run(T session);
}
