/*
 * Builds one page of a chapter reader: an image, a large centred text, three equal tap zones, a
 * failure marker and a circular progress button. The zones call ChapterViewActivity for the
 * previous page, the toolbar toggle and the next page. Children stack in the order they are added,
 * so later ones draw on top and get touches first. A caller sets page and text and then calls
 * loadData. Image-loader events then switch the progress button and the failure view, and tapping
 * the failure view runs loadData again. The context must be a ChapterViewActivity.
 */
package com.obreto.comic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.obreto.comic.activity.BaseActivity;
import com.obreto.comic.activity.ChapterViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class ChapterPage extends FrameLayout {
    /**
     * This is an image path appended to the activity's image base URL; when it is null, loadData
     * sets only the text.
     */
    public String page;
    public String text;
    public TextView textView;
    public ImageView imageView;

    public Context context;
    public ChapterViewActivity activity;
    public FailureView failureView;
    public CircularProgressButton progressButton;

    public ChapterPage(Context context) {
        super(context);
        this.context = context;
        activity = (ChapterViewActivity)context;
        setBackgroundColor(Color.WHITE);

        imageView = new ImageView(context);
        addView(imageView);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        addView(textView);

        // Three equal tap areas: previous page, toggle toolbar, next page
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout);

        FrameLayout leftFrameLayout = new FrameLayout(context);
        leftFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        leftFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.previousPage();
            }
        });
        linearLayout.addView(leftFrameLayout);

        FrameLayout centerFrameLayout = new FrameLayout(context);
        centerFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        centerFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.toggleToolbar();
            }
        });
        linearLayout.addView(centerFrameLayout);

        FrameLayout rightFrameLayout = new FrameLayout(context);
        rightFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        rightFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.nextPage();
            }
        });
        linearLayout.addView(rightFrameLayout);

        // Added without params, the failure view fills the page and sits above the tap zones.
        // While visible it takes every tap and turns it into a retry; while invisible, taps reach
        // the zones.
        failureView = new FailureView(context);
        failureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
        addView(failureView);

        // Added last, the button draws above everything else; it stays invisible except while a
        // load is running.
        progressButton = new CircularProgressButton(context);
        progressButton.setLayoutParams(new FrameLayout.LayoutParams(dip(32), dip(32), Gravity.CENTER));
        progressButton.setVisibility(INVISIBLE);
        addView(progressButton);
    }

    public void loadData() {
        try {
            textView.setText(text);
            // The text is set even when page is null. Uri.encode with "/" allowed escapes
            // everything else but keeps the path separators, so "a b/c.jpg" becomes "a%20b/c.jpg".
            if (page != null)
                ImageLoader.getInstance().displayImage(activity.baseURL("image") + Uri.encode(page, "/"), imageView, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        failureView.hide();
                        // The button starts at 1, the low end of the 1 to 99 range that the
                        // progress callback uses.
                        progressButton.setProgress(1);
                        progressButton.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        failureView.show();
                        progressButton.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        progressButton.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // A cancelled load is handled like a failure: the marker appears and a tap
                        // retries.
                        failureView.show();
                        progressButton.setVisibility(INVISIBLE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Maps bytes loaded onto 1 to 99. With total 1000, current 0 gives 1, 500
                        // gives 50 and 1000 gives 99, so this callback never sets 100.
                        progressButton.setProgress(1 + current * 98 / total);
                    }
                });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to BaseActivity.dip, so the context must also be a BaseActivity.
     */
    public int dip(double dip) {
        return ((BaseActivity)context).dip(dip);
    }
}
