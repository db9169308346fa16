// Stand-in for the XToast library (not served by any registry): a view of the app's layout shown
// in a window of its own over the activity, removed again once its duration is over.
package com.hjq.xtoast;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class XToast<X extends XToast<?>> {
    private final Activity activity;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private View view;
    private int duration;

    public XToast(Activity activity) {
        this.activity = activity;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    @SuppressWarnings("unchecked")
    public X setView(int layoutId) {
        view = LayoutInflater.from(activity).inflate(layoutId, null);
        return (X) this;
    }

    @SuppressWarnings("unchecked")
    public X setDuration(int duration) {
        this.duration = duration;
        return (X) this;
    }

    @SuppressWarnings("unchecked")
    public X setAnimStyle(int id) {
        params.windowAnimations = id;
        return (X) this;
    }

    @SuppressWarnings("unchecked")
    public X setOutsideTouchable(boolean touchable) {
        if (touchable) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        return (X) this;
    }

    @SuppressWarnings("unchecked")
    public X setBackgroundDimAmount(float amount) {
        params.dimAmount = amount;
        if (amount > 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        return (X) this;
    }

    @SuppressWarnings("unchecked")
    public X setText(int viewId, CharSequence text) {
        ((TextView) view.findViewById(viewId)).setText(text);
        return (X) this;
    }

    /**
     * Each call adds the view to the window manager again, so calling show() while the view is
     * still up makes Android throw; XToast itself checks whether it is already showing and updates
     * the window instead.
     */
    public void show() {
        activity.getWindowManager().addView(view, params);
        if (duration > 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view.isAttachedToWindow()) {
                        activity.getWindowManager().removeView(view);
                    }
                }
            }, duration);
        }
    }
}
