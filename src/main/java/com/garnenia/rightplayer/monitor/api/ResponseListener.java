/*
 * Receives an async call's result: status with an error message, or status with a typed result.
 */
package com.garnenia.rightplayer.monitor.api;

public interface ResponseListener<T> {
    void onFailure(int statusCode, String errorMessage);
    void onSuccess(int statusCode, T result);
}
