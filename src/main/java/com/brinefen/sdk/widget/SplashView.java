/*
 * Builds a splash screen entirely in the constructor. A vertical LinearLayout wraps a layout
 * inflated for landscape or portrait, and the same flag picks which PNG from assets is decoded
 * into that layout's "iv_splash" image. The string resource YOFI_SPLASH_TYPE then chooses the
 * scaling and background colour. Because initView reads the context and orientation fields, both
 * must be assigned before it runs.
 */
package com.brinefen.sdk.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brinefen.sdk.cachewebviewlib.utils.ResourceIdUtil;

import java.io.InputStream;

public class SplashView extends RelativeLayout {
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;
    private ImageView imageView;
    private AssetManager assetManager;
    private LinearLayout linearLayout;
    private View view;
    private boolean isLandScape;

    public SplashView(Context context, boolean isLandScape) {
        super(context);
        this.context = context;
        this.isLandScape = isLandScape;
        // Runs after context and isLandScape are set, since initView depends on both.
        initView();
    }

    private void initView() {
        linearLayout = createLinear();
        // The inflated layout fills the container in both directions.
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (isLandScape) {
            view = LayoutInflater.from(getContext()).inflate(ResourceIdUtil.getLayout(context, "yofi_splash_layout_land"), null);
        } else {
            view = LayoutInflater.from(getContext()).inflate(ResourceIdUtil.getLayout(context, "yofi_splash_layout_port"), null);
        }
        // The id is resolved by name from the app package, so the inflated layout must contain a
        // view named iv_splash.
        imageView = view.findViewById(getResources().getIdentifier("iv_splash", "id", context.getPackageName()));
        assetManager = context.getAssets();
        // Any failure opening or decoding the asset is swallowed, leaving the image view with
        // whatever the inflated layout gave it.
        try {
            InputStream in;
            if (isLandScape) {
                in = assetManager.open("splash_image/splash_land.png");
            } else {
                in = assetManager.open("splash_image/splash.png");
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            imageView.setImageBitmap(bitmap);
        } catch (Exception exception) {
        }

        String splashType;
        // When the resource name does not exist, getIdentifier returns 0 and getString throws, so
        // the catch falls back to "default".
        try {
            splashType = context.getResources().getString(
                    context.getResources().getIdentifier("YOFI_SPLASH_TYPE", "string", context.getPackageName()));
        } catch (Exception e) {
            splashType = "default";
        }

        // For example, "centerlogo" gives a centred, unstretched image on white; "default" or any
        // other value stretches the image to fill on black.
        if (splashType.equals("centerlogo")) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            linearLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            linearLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        }
        // The layout was inflated with a null parent, so its match-parent sizing is supplied here
        // when it is added.
        linearLayout.addView(view, layoutParams);
        addView(linearLayout);
    }

    private LinearLayout createLinear() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }
}
