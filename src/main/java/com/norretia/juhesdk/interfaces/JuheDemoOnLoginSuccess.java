/*
 * Two-way outcome of the login page: JSON data on success, a code and a message on failure.
 */
package com.norretia.juhesdk.interfaces;

import org.json.JSONObject;

/**
 * JuheDemoLoginActivity 的登录结果回调
 */
public interface JuheDemoOnLoginSuccess {
    void onLoginSuccess(JSONObject data);

    void onLoginFailed(int code, String msg);
}
