/*
 * Result callback: a message on success, an int code on failure.
 */
package com.brinefen.sdk;

public interface IFlashCallback {
    void onSuccess(String msg);

    void onFailed(int errorCode);
}
