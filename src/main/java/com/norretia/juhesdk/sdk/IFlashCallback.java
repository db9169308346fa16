/*
 * Reports an asynchronous result: success with a data string, or failure with a code and message.
 */
package com.norretia.juhesdk.sdk;

/**
 * 初始化、支付等异步调用的结果回调
 */
public interface IFlashCallback {
    void onSuccess(String data);

    void onFailed(int code, String msg);
}
