/*
 * Launched with extras that carry FUNCTION_CODE and whatever the chosen view reads; onCreate
 * builds that view once, and every later callback forwards to it. Permission answers are reduced
 * to the list of granted names before they reach the view.
 */
package com.brinefen.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brinefen.sdk.imp.middle.view.ChatView;
import com.brinefen.sdk.imp.middle.view.PictureView;
import com.brinefen.sdk.imp.middle.view.RatingView;
import com.brinefen.sdk.interfaces.IContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one IContainerView, chosen by the extra FUNCTION_CODE: 21 a picture alone, 22 the
 * end-of-service rating, any other (YoFiSdkImp.FUNCTION_CHAT) the customer-service chat.
 * The view gets the activity's lifecycle, keys, touches and results.
 */
public class VerticalContainerActivity extends Activity {
    /**
     * Assigned only in onCreate; every override below dereferences it.
     */
    private IContainerView containerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // getInt gives 0 for a missing FUNCTION_CODE, so that case opens the chat view too.
        switch (bundle.getInt("FUNCTION_CODE")) {
            case 21:
                containerView = new PictureView(this, bundle);
                break;
            case 22:
                containerView = new RatingView(this, bundle);
                break;
            default:
                containerView = new ChatView(this, bundle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        containerView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The view is told first, while the activity is not yet destroyed.
        containerView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view sees the event first, and the default handling runs only when it returns false;
        // onKeyDown below works the same way.
        return containerView.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return containerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // true from the view means it consumed Back, and the activity stays open.
        if (!containerView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        containerView.onResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> granted = new ArrayList<String>();
        // Stops at the shorter array, so the indexes always pair up.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        // For example, {CAMERA, RECORD_AUDIO} with {GRANTED, DENIED} passes [CAMERA]; denied names
        // are dropped.
        containerView.onPermissionsGranted(requestCode, granted);
    }
}
