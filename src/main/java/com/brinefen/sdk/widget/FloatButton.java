/*
 * A plain Button styled in code and added directly to the activity's decor view, positioned by
 * FrameLayout gravity that is worked out from the place number. show and hide check the parent
 * first, so calling either twice has no extra effect and the button is never added twice.
 */
package com.brinefen.sdk.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;

/**
 * The float button over the game: a tap opens the user centre. Its place is 1..9 on a 3x3 grid,
 * row by row from the top left (7 is the bottom left).
 */
public class FloatButton extends Button {
    private final Activity activity;

    public FloatButton(Activity activity, int place) {
        super(activity);
        this.activity = activity;
        setText("用户中心");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(255, 120, 0));
        int[] horizontal = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
        int[] vertical = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
        // Places outside 1..9 are clamped, then made 0-based. For example, place 6 gives cell 5:
        // column 5 % 3 = 2 (right) and row 5 / 3 = 1 (centre), so the button sits at the right
        // edge, half-way down. Place 0 behaves as 1, and place 12 as 9.
        int cell = Math.min(Math.max(place, 1), 9) - 1;
        // The gravity takes effect because the decor view lays out its children as a FrameLayout.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, horizontal[cell % 3] | vertical[cell / 3]));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoFiSdkImp.instance().showUserCenter();
            }
        });
    }

    public void show() {
        if (getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this);
        }
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
