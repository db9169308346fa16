/*
 * Attaches a global-layout listener to the activity's first content child. Whenever the visible
 * window height changes, it sets that child's height by hand and requests a new layout. The
 * instance lives on only through the listener it registers. assistActivity must run after
 * setContentView, because the content must already have a child.
 */
package com.brinefen.sdk.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window the content does not resize for the keyboard: this keeps the content's
 * height to the part of the window that stays visible above it.
 */
public class AndroidBug5497Workaround {
    private final View childOfContent;
    /**
     * Starts at 0, so the first layout with a nonzero visible height always runs the resize.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        // The height of the window area that the keyboard and the system bars leave visible.
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap larger than a quarter of the root height counts as the keyboard. For example,
            // with root 2000 and visible 1200 the gap is 800, which is more than 500, so the child
            // gets 1200. A gap of 100 from bars alone stays under 500, and the child fills all
            // 2000.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                childOfContent.getLayoutParams().height = usableHeightSansKeyboard - heightDifference;
            } else {
                childOfContent.getLayoutParams().height = usableHeightSansKeyboard;
            }
            childOfContent.requestLayout();
            // Updated only after a change, so a layout that leaves the visible height alone costs
            // just one rect read.
            usableHeightPrevious = usableHeightNow;
        }
    }
}
