/*
 * Pages through one chapter's images in a full-screen ViewPager, with a toolbar and a bottom seek
 * bar drawn over it. loadData fetches the chapter JSON by the intent's id. loadDataCallback fills
 * the adapter's chapter and page paths, sizes the seek bar, jumps to pager item 1, saves the
 * chapter to preferences, reports it as read when a user id is stored, and preloads images when on
 * WiFi or Ethernet. Pager item 0 and item pages.length + 1 sit before and after the real pages.
 * Selecting either one, when the chapter has a previous or next entry, replaces this activity with
 * one for that neighbour. The seek bar and the pager stay in step through a one-item offset.
 */
package com.obreto.comic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obreto.comic.adapter.ChapterViewAdapter;
import com.obreto.comic.view.FailureView;
import com.obreto.comic.view.ProgressView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

public class ChapterViewActivity extends BaseActivity {
    public ViewPager viewPager;
    public ChapterViewAdapter adapter;
    public ProgressView progressView;
    public FailureView failureView;
    public Toolbar toolbar;
    public LinearLayout seekBarLayout;
    public SeekBar seekBar;
    /**
     * Set by loadData and cleared first in loadDataCallback, so only one chapter fetch runs at a
     * time.
     */
    public boolean isRefreshing = false;
    /**
     * Set to this activity in onCreate so listeners can reach it, since inside a listener this is
     * the listener.
     */
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView below, because a window feature requested after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;

        // Children are stacked in the order they are added, so the toolbar and seek bar, added
        // last, draw over the pager.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.rgb(247, 247, 247));
        setContentView(frameLayout);

        viewPager = new ViewPager(this);
        adapter = new ChapterViewAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setBackgroundColor(Color.WHITE);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Pager item p maps to seek position p - 1, with the two edge items clamped.
                    // With 10 pages (max 9), item 5 gives 4, item 0 gives 0 and item 11 gives 9.
                    seekBar.setProgress(position == 0 ? 0 : (position == adapter.pages.length + 1 ? seekBar.getMax() : position - 1));

                    trackView("ChapterPageController");

                    JSONObject chapter = null;

                    // An edge item only triggers a jump when the chapter JSON has the matching
                    // key. Without it, the user simply stays on the edge item.
                    if (position == 0 && adapter.chapter.has("previous")) {
                        chapter = adapter.chapter.getJSONObject("previous");
                    }

                    if (position == adapter.pages.length + 1 && adapter.chapter.has("next")) {
                        chapter = adapter.chapter.getJSONObject("next");
                    }

                    if (chapter != null) {
                        // This activity is finished before the neighbour starts, so reading
                        // chapter after chapter does not pile readers up on the back stack.
                        finish();
                        Toast.makeText(context, chapter.getString("name"), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(context, ChapterViewActivity.class).putExtra("id", chapter.getInt("id")).putExtra("title", chapter.getString("name")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setVisibility(View.INVISIBLE);
        frameLayout.addView(viewPager);

        progressView = new ProgressView(this);
        frameLayout.addView(progressView);

        failureView = new FailureView(this);
        failureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
        frameLayout.addView(failureView);

        toolbar = toolbar();
        toolbar.setBackgroundColor(Color.rgb(238, 238, 238));
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(toolbar);

        seekBarLayout = new LinearLayout(this);
        seekBarLayout.setBackgroundColor(Color.rgb(238, 238, 238));
        // Gravity BOTTOM pins the seek bar strip to the bottom edge, while the toolbar sits at the
        // top.
        seekBarLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        seekBarLayout.setPadding(0, dip(12.0), 0, dip(12.0));
        // Hidden at first; toggleToolbar shows and hides it together with the toolbar.
        seekBarLayout.setVisibility(View.INVISIBLE);
        frameLayout.addView(seekBarLayout);

        seekBar = new SeekBar(this);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adds one to turn a seek position back into a pager item. The false argument
                // jumps there without a scroll animation.
                viewPager.setCurrentItem(seekBar.getProgress() + 1, false);
            }
        });
        seekBarLayout.addView(seekBar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is kept on only while this activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The chapter stays null after a failed fetch, so resuming retries the load.
        if (adapter.chapter == null) {
            loadData();
        }

        trackView("ChapterViewController");
    }

    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void loadData() {
        if (!isRefreshing) {
            isRefreshing = true;
            failureView.hide();
            progressView.show();

            String path = "/comic/chapters/" + getIntent().getIntExtra("id", 0) + ".json";

            Ion.with(this)
                    .load(baseURL() + path)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            try {
                                loadDataCallback(result);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                failureView.show();
                            }
                        }
                    });
        }
    }

    public void loadDataCallback(String result) throws Exception {
        isRefreshing = false;
        progressView.hide();

        if (result == null) {
            failureView.show();
        } else {
            adapter.chapter = new JSONObject(result);

            // Each page path is the upload prefix plus that entry's source. An entry without a
            // source throws, and the caller then shows the failure view.
            adapter.pages = new String[adapter.chapter.getJSONArray("pages").length()];
            for (int index = 0; index < adapter.chapter.getJSONArray("pages").length(); index++) {
                adapter.pages[index] = "/upload/" + adapter.chapter.getJSONArray("pages").getJSONObject(index).getString("source");
            }

            adapter.notifyDataSetChanged();
            // The seek range is 0 to pages - 1, one step per real page.
            seekBar.setMax(adapter.pages.length - 1);
            // Item 1 is the first real page, because item 0 is reserved for the previous chapter.
            viewPager.setCurrentItem(1, false);
            viewPager.setVisibility(View.VISIBLE);
            // The reader opens with the overlay hidden.
            toolbar.setVisibility(View.INVISIBLE);

            save();
            preload();
        }
    }

    public void previousPage() {
        int item = viewPager.getCurrentItem() - 1;

        // Stops at item 0 and never goes below it.
        if (item >= 0) {
            viewPager.setCurrentItem(item, false);
        }
    }

    public void nextPage() {
        int item = viewPager.getCurrentItem() + 1;

        // The upper bound comes from the adapter's count, so the move can reach the trailing edge
        // item.
        if (item < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(item, false);
        }
    }

    public void toggleToolbar() {
        // The toolbar's visibility decides the branch, and the seek bar is set to match it.
        if (toolbar.getVisibility() == View.VISIBLE) {
            seekBarLayout.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.INVISIBLE);
        } else {
            seekBarLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void save() throws Exception {
        // Stores the whole chapter JSON under one key, replacing whatever chapter was saved
        // before.
        Prefs.putString("currentChapter", adapter.chapter.toString());

        if (Prefs.contains("currentUserId")) {
            // The read report is sent only when a user id is stored. It has no callback, so its
            // result is never checked.
            Ion.with(context)
                    .load("POST", baseURL() + "/comic/chapters/" + getIntent().getIntExtra("id", 0) + "/read.json")
                    .setBodyParameter("", "") // 空表单请求体
                    .asString();
        }
    }

    public void preload() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = connectivityManager.getActiveNetworkInfo().getType();

        // Preloading runs only on WiFi or Ethernet. Any other connection type shows a toast, and
        // nothing is fetched ahead.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            preload(1);
        } else {
            toast("没有连上 WIFI");
        }
    }

    /**
     * Loads one image at a time through the image loader. Each success requests the next index,
     * while a failure or cancel ends the chain. The chain starts at index 1 and stops once the
     * index reaches pages.length.
     */
    public void preload(final int position) {
        if (position < adapter.pages.length) {
            // Uri.encode keeps '/' unescaped so the path segments survive, while other characters
            // in the path are escaped.
            ImageLoader.getInstance().loadImage(baseURL("image") + Uri.encode(adapter.pages[position], "/"), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    preload(position + 1);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }
}
