/*
 * Builds a 28dp light-grey section header with one line of 16dp black text, 16dp from the left.
 * Callers set the words through textView.
 */
package com.obreto.comic.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obreto.comic.activity.BaseActivity;

public class ListViewHeader extends FrameLayout {
    public TextView textView;

    public Context context;

    public ListViewHeader(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.rgb(247, 247, 247));
        // These params make the header 28dp tall wherever it is added. The 20dp text line sits 2dp
        // below the top, which leaves 6dp below it.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(28)));

        textView = new TextView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dip(20));
        layoutParams.leftMargin = dip(16);
        layoutParams.topMargin = dip(2);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addView(textView);
    }

    public int dip(double dip) {
        return ((BaseActivity)context).dip(dip);
    }
}
