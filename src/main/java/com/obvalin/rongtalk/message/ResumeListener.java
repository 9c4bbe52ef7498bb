/*
 * Has one callback and no state; whoever holds the rows decides when to call it.
 */
package com.obvalin.rongtalk.message;

/**
 * A message row that has work to do when the chat screen comes back to the front.
 */
public interface ResumeListener {
    void onActivityResume();
}
