/*
 * Builds a horizontal list row with an optional icon on the left and a title above a smaller
 * detail line. All three parts start GONE, so a caller makes visible only the parts it fills in
 * through the public fields. The row has 16dp side padding.
 */
package com.obreto.comic.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obreto.comic.activity.BaseActivity;

public class ListViewCell extends LinearLayout {
    public TextView textView;
    public TextView detailTextView;
    public ImageView imageView;

    public Context context;

    public ListViewCell(Context context) {
        super(context);
        this.context = context;

        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(dip(16), 0, dip(16), 0);

        imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imageView.setPadding(0, 0, dip(16), 0);
        // GONE rather than INVISIBLE means a row without an icon puts its text right at the left
        // padding. Once the icon is shown, its 16dp right padding spaces it from the text.
        imageView.setVisibility(GONE);
        addView(imageView);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The row has no fixed height, so this 10dp top and bottom padding around the text column
        // sets the row height.
        linearLayout.setPadding(0, dip(10), 0, dip(10));
        addView(linearLayout);

        textView = new TextView(context);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // One line with an end ellipsis keeps a long title from wrapping and changing the row
        // height; the detail line is set up the same way.
        textView.setMaxLines(1);
        textView.setMinLines(0);
        textView.setText(null);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setVisibility(GONE);
        linearLayout.addView(textView);

        detailTextView = new TextView(context);
        detailTextView.setEllipsize(TextUtils.TruncateAt.END);
        detailTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        detailTextView.setMaxLines(1);
        detailTextView.setMinLines(0);
        detailTextView.setTextColor(Color.BLACK);
        detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        detailTextView.setVisibility(GONE);
        linearLayout.addView(detailTextView);
    }

    public int dip(double dip) {
        return ((BaseActivity)context).dip(dip);
    }
}
