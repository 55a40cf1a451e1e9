/*
 * Builds one book tile: a cover image above a single-line, centred, ellipsized title. Every size
 * is a fraction of the column width, so tiles fill the same column count as BookFeaturedCell. A
 * caller assigns book and then calls loadData to show it.
 */
package com.obreto.comic.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreto.comic.activity.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class BookListCell extends RelativeLayout {
    public JSONObject book;
    public TextView textView;
    public ImageView imageView;

    public BaseActivity activity;

    public BookListCell(Context context) {
        super(context);
        this.activity = (BaseActivity)context;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // One column per 120dp of screen width
        int columns = (int)(displayMetrics.widthPixels / getResources().getDisplayMetrics().density) / 120;
        int width = displayMetrics.widthPixels / columns - 1;
        // The tile is width wide and 1.5 * width tall. The image is 0.9w by 1.2w, inset 0.05w. The
        // title runs from 1.27w to 1.45w. With width 359 this gives an image of 323 by 430 and a
        // title from 455 to 519, inside the 538 height.
        int height = (int)(width * 1.5);
        setLayoutParams(new AbsListView.LayoutParams(width, height));

        imageView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams((int)(width * 0.9), (int)(width * 1.2));
        layoutParams.leftMargin = (int)(width * 0.05);
        layoutParams.topMargin = (int)(width * 0.05);
        imageView.setLayoutParams(layoutParams);
        addView(imageView);

        textView = new TextView(context);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        layoutParams = new LayoutParams((int)(width * 0.9), (int)(width * 0.18));
        layoutParams.leftMargin = (int)(width * 0.05);
        layoutParams.topMargin = (int)(width * 1.27);
        textView.setLayoutParams(layoutParams);
        textView.setMaxLines(1);
        textView.setTextColor(Color.BLACK);
        // The size is given in pixels as 0.15 of the width, so the title scales with the tile
        // rather than with the system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.15F);
        addView(textView);
    }

    /**
     * The book field must be set first. A null book or a missing "cover" or "name" key throws; the
     * exception is printed and the title keeps its old text.
     */
    public void loadData() {
        try {
            // Blanking the image first stops a reused tile from showing the previous cover while
            // the new one loads from baseURL("image") + "/upload/" + cover.
            imageView.setImageResource(android.R.color.transparent);
            ImageLoader.getInstance().displayImage(activity.baseURL("image") + "/upload/" + book.getString("cover"), imageView);
            textView.setText(book.getString("name"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
