/*
 * Implements HubActionListener with empty onSplash and onQuit, so a subclass overrides only the
 * events it needs.
 */
package com.norretia.juhesdk.utils;

import com.netease.yofun.external.HubActionListener;

/**
 * MuMu渠道的监听器，方法默认为空，按需覆写
 */
public class HubActionAdapter implements HubActionListener {
    @Override
    public void onSplash() {
    }

    @Override
    public void onQuit(boolean confirm) {
    }
}
