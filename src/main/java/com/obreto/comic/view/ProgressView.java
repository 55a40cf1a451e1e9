/*
 * Shows a 32dp spinner, centred when its parent is a FrameLayout. It is created hidden, and hide
 * uses INVISIBLE, so it keeps its space.
 */
package com.obreto.comic.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obreto.comic.activity.BaseActivity;

public class ProgressView extends ProgressBar {
    Context context;

    public ProgressView(Context context) {
        super(context);
        this.context = context;
        setLayoutParams(new FrameLayout.LayoutParams(dip(32), dip(32), Gravity.CENTER));
        hide();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * Delegates to BaseActivity.dip, so the context must be a BaseActivity.
     */
    public int dip(double dip) {
        return ((BaseActivity)context).dip(dip);
    }
}
