/*
 * Draws a round grey marker with a white "!" centred in an otherwise empty frame. It starts
 * hidden, and callers switch it with show and hide.
 */
package com.obreto.comic.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obreto.comic.activity.BaseActivity;

public class FailureView extends FrameLayout {
    public Context context;

    public FailureView(Context context) {
        super(context);
        this.context = context;

        TextView textView = new TextView(context);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A radius far above half the 32dp size turns the rounded rectangle into a circle.
        gradientDrawable.setCornerRadius(999);
        gradientDrawable.setColor(Color.LTGRAY);
        textView.setBackgroundDrawable(gradientDrawable);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new FrameLayout.LayoutParams(dip(32), dip(32), Gravity.CENTER));
        textView.setText("!");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        addView(textView);

        // INVISIBLE keeps the view's layout space while it is hidden, and it receives no taps
        // until show is called.
        hide();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public int dip(double dip) {
        return ((BaseActivity)context).dip(dip);
    }
}
