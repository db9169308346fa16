/*
 * Callback for the update prompt; CheckUpdateView calls onCancelClick with "cancel" when the user
 * cancels.
 */
package com.norretia.juhesdk.sdk;

/**
 * 更新弹窗的回调，点击取消时调用
 */
public interface CheckUpdateCallback {
    void onCancelClick(String msg);
}
