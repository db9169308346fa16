package com.brinefen.sdk.interfaces;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * A screen hosted by VerticalContainerActivity, which hands it its events.
 * The boolean methods answer true when the view used the event.
 */
public interface IContainerView {
    boolean onTouchEvent(MotionEvent event);

    void onDestory();

    void onResume();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onBackPressed();

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onResult(int requestCode, int resultCode, Intent intent);
}
