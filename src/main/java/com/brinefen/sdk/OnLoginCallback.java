/*
 * Receives login and logout results and new-message notices for the game.
 */
package com.brinefen.sdk;

public interface OnLoginCallback {
    void onLoginSuccess(String msg);

    void onLoginFailed(int errorCode);

    void onLogoutSuccess(String msg);

    void onHaveNewMessages();

    void onTapTapMomentMessage(boolean hasNew);
}
