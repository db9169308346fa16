/*
 * Every method either has an empty default or returns false, so a screen like PictureView can
 * implement the interface without writing any of them.
 */
package com.brinefen.sdk.interfaces;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * A screen hosted by VerticalContainerActivity, which hands it its events.
 * The boolean methods answer true when the view used the event; a view overrides only what it uses.
 */
public interface IContainerView {
    default boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    default void onDestroy() {
    }

    default void onResume() {
    }

    default boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    default boolean onBackPressed() {
        return false;
    }

    /**
     * Receives the request code and the permissions that were granted for it.
     */
    default void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    default void onResult(int requestCode, int resultCode, Intent intent) {
    }
}
