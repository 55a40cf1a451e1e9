/*
 * Builds a list row with a black section title, a small grey label at the right, and a grid of
 * books beneath them. The row is sized to hold exactly one row of book tiles. Column count and
 * tile width are worked out from the screen width the same way BookListCell does it, so the
 * columns line up with those tiles. A BookListAdapter created here fills the grid, and tapping an
 * item opens BookViewActivity for that book. The context must be an Activity that is also a
 * BaseActivity.
 */
package com.obreto.comic.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreto.comic.activity.BaseActivity;
import com.obreto.comic.activity.BookViewActivity;
import com.obreto.comic.adapter.BookListAdapter;

import org.json.JSONObject;

public class BookFeaturedCell extends RelativeLayout {
    public TextView textView;
    public GridView gridView;

    public Context context;
    public BookListAdapter adapter;

    public BookFeaturedCell(Context context) {
        super(context);
        this.context = context;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // One column per 120dp of screen width
        int columns = (int)(displayMetrics.widthPixels / getResources().getDisplayMetrics().density) / 120;
        // The width is one column's pixel width less one pixel. The height, width * 0.25 * 6, is
        // 1.5 times that width, which is one BookListCell's height. The dip(50) covers the grid's
        // 40dp top and 10dp bottom margins. For example, 1080px at density 3 gives 360dp, 3
        // columns, width 359 and a tile height of 538, plus dip(50).
        int width = displayMetrics.widthPixels / columns - 1;
        int height = (int)(width * 0.25 * 6) + dip(50);
        // AbsListView params are the kind a ListView or GridView parent expects for its rows.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

        textView = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dip(22));
        layoutParams.leftMargin = dip(16);
        layoutParams.topMargin = dip(10);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        addView(textView);

        TextView detailTextView = new TextView(context);
        detailTextView.setGravity(Gravity.END);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dip(14));
        layoutParams.rightMargin = dip(16);
        layoutParams.topMargin = dip(14);
        detailTextView.setLayoutParams(layoutParams);
        detailTextView.setText("显示全部");
        detailTextView.setTextColor(Color.GRAY);
        detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        addView(detailTextView);

        gridView = new GridView(context);
        adapter = new BookListAdapter(context);
        gridView.setAdapter(adapter);
        gridView.setColumnWidth(LayoutParams.MATCH_PARENT);
        gridView.setDrawSelectorOnTop(true);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 40dp top margin keeps the grid clear of the title, which sits 10dp down and is 22dp
        // tall.
        layoutParams.topMargin = dip(40);
        layoutParams.bottomMargin = dip(10);
        gridView.setLayoutParams(layoutParams);
        gridView.setNumColumns(columns);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // A failed cast or a missing "id" or "name" key throws here; the exception is
                    // only printed, so no activity starts.
                    JSONObject book = (JSONObject)adapter.getItem(position);
                    context.startActivity(new Intent(context, BookViewActivity.class)
                            .putExtra("id", book.getInt("id"))
                            .putExtra("title", book.getString("name")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gridView.setHorizontalScrollBarEnabled(true);
        gridView.setVerticalScrollBarEnabled(false);
        addView(gridView);
    }

    /**
     * Converts dp to pixels by delegating to BaseActivity.dip, so a context that is not a
     * BaseActivity throws ClassCastException.
     */
    public int dip(double dip) {
        return ((BaseActivity)context).dip(dip);
    }
}
