/*
 * Fills the hosting activity with one picture loaded by Glide, and finishes that activity when the
 * picture is tapped.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brinefen.sdk.interfaces.IContainerView;

/**
 * FUNCTION_CODE 21: the chat picture at "path" (a file or a URL) alone; a tap closes it.
 */
public class PictureView implements IContainerView {

    public PictureView(final Activity activity, Bundle bundle) {
        // Resources are found by name at run time, so the host app must ship these names; a
        // missing name resolves to id 0.
        activity.setContentView(activity.getResources().getIdentifier("yofi_picture", "layout", activity.getPackageName()));
        ImageView ivPicture = activity.findViewById(activity.getResources().getIdentifier("iv_picture", "id", activity.getPackageName()));
        // Glide accepts either a file path or a URL here, and it ties the load to the activity's
        // lifecycle.
        Glide.with(activity).load(bundle.getString("path")).into(ivPicture);
        ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
