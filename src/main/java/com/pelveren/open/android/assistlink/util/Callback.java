/*
 * Generic result receiver with one method, so callers may pass a lambda.
 */
package com.pelveren.open.android.assistlink.util;

/**
 * Receives the result of an assist step: its data on success, or its error code (see AssistLink)
 * on failure.
 */
public interface Callback<T> {
    void call(T t);
}
