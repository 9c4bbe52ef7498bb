/*
 * Receives a background load's outcome, with either a result or the exception that stopped it.
 */
package com.android.mms.util;

/**
 * Told on the main thread when an item loaded in the background is ready, or failed with
 * exception.
 */
public interface ItemLoadedCallback<T> {
    void onItemLoaded(T result, Throwable exception);
}
