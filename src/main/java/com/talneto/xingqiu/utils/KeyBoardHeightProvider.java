/*
 * Tracks the soft keyboard height from the IME bottom inset that reaches the activity's decor
 * view, and calls the listener only when that height differs from the last one seen. init installs
 * the insets listener once. The listener is read when each insets pass arrives, so it may be set
 * before or after init.
 */
package com.talneto.xingqiu.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 监听软键盘的高度：从窗口的输入法 insets 得出，高度变化时告诉监听者（0 即收起）。
 */
public class KeyBoardHeightProvider {

    public interface HeightListener {
        void onHeightChanged(int keyboardHeight, int screenHeight);
    }

    private final Activity activity;
    private HeightListener listener;
    /**
     * Last height seen, starting at 0, so a first pass with the keyboard hidden reports nothing.
     */
    private int keyboardHeight;

    public KeyBoardHeightProvider(Activity activity) {
        this.activity = activity;
    }

    public KeyBoardHeightProvider init() {
        View decorView = activity.getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            int height = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            if (height != keyboardHeight) {
                keyboardHeight = height;
                if (listener != null) {
                    listener.onHeightChanged(height, view.getHeight());
                }
            }
            // Hands the insets on to the view's default handling, so adding this listener does not
            // stop the decor view applying them.
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
        return this;
    }

    public KeyBoardHeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }
}
