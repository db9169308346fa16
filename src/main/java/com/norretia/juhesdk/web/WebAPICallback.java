/*
 * Callback for WebAPI requests, run through the main-thread handler; at most one of its methods is
 * called per request.
 */
package com.norretia.juhesdk.web;

import org.json.JSONObject;

/**
 * 网关请求的回调，在主线程调用。onSuccess收到服务器返回的整个 {code,msg,data}，
 * onFailure在请求未得到可读的应答时调用。
 */
public interface WebAPICallback {
    void onSuccess(JSONObject jsonObject);

    void onFailure(int errorCode, String errorMsg);
}
