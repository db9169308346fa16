/*
 * Receives login and logout results as JSON strings, login failures as a code and message, and
 * new-message notices.
 */
package com.norretia.juhesdk.sdk;

/**
 * 登录结果回调，成功时为登录数据的JSON字符串
 */
public interface OnLoginCallback {
    void onLoginSuccess(String json);

    void onLoginFailed(int code, String msg);

    void onLogoutSuccess(String json);

    void onHaveNewMessages();
}
