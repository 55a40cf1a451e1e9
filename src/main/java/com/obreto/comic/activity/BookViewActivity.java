/*
 * Shows one book, fetched as JSON by the id in the launching intent, in a sticky-header list, and
 * lets the user subscribe to it from the toolbar. onResume calls loadData while the adapter holds
 * no book. loadData shows the progress view and starts an asynchronous fetch, and loadDataCallback
 * either stores the parsed book on the adapter and reveals the list or shows the failure view,
 * whose tap calls loadData again. The isRefreshing flag links the two so only one fetch runs at a
 * time. Tapping a chapter row opens ChapterViewActivity with that chapter's id and name.
 */
package com.obreto.comic.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obreto.comic.adapter.BookViewAdapter;
import com.obreto.comic.view.FailureView;
import com.obreto.comic.view.ListViewCell;
import com.obreto.comic.view.ProgressView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BookViewActivity extends BaseActivity {
    /**
     * Holds the parsed book once it is loaded. onResume starts a fetch whenever its book field is
     * still null.
     */
    public BookViewAdapter adapter;
    /**
     * Set by loadData and cleared only at the start of loadDataCallback. While a request is
     * pending, repeated resumes or taps on the failure view start no second request.
     */
    public boolean isRefreshing = false;
    public StickyListHeadersListView listView;
    public ProgressView progressView;
    public FailureView failureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout linearLayout = linearLayout();

        {
            Toolbar toolbar = toolbar();
            // This is the only menu item added, so getItem(0) below refers to it.
            toolbar.getMenu().add("订阅").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            final Context activity = this;
            toolbar.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The dialog covers the screen until the callback dismisses it. The callback
                    // dismisses it first on every outcome, before any toast.
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "");

                    // A missing result counts as a network failure, and an error status, such as
                    // when no one is signed in, as a refused subscription.
                    Ion.with(activity)
                            .load("POST", baseURL() + "/comic/books/" + getIntent().getIntExtra("id", 0) + "/favorites.json")
                            .setBodyParameter("", "") // 空表单请求体
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    progressDialog.dismiss();

                                    if (result == null || result.getResult() == null) {
                                        toast("网络错误");
                                    } else if (result.getHeaders().code() >= 400) {
                                        toast("订阅失败");
                                    } else {
                                        toast("订阅成功");
                                    }
                                }
                            });

                    // Returning false does not consume the click, so the menu's normal item
                    // handling still runs after this listener.
                    return false;
                }
            });
            linearLayout.addView(toolbar);
        }

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.rgb(247, 247, 247));
        // Weight 1 makes the frame take all the height left under the toolbar in the vertical
        // layout.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(frameLayout);

        listView = new StickyListHeadersListView(this);
        adapter = new BookViewAdapter(this);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        final Context activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 1 expands its cell's detail text to unlimited lines in place.
                    // Position 0 does nothing, and every position above 1 is a chapter whose JSON
                    // the adapter supplies.
                    if (position == 1) {
                        ListViewCell listViewCell = (ListViewCell) view;
                        listViewCell.detailTextView.setMaxLines(Integer.MAX_VALUE);
                    } else if (position > 1) {
                        // A failed cast or a missing id or name key falls into the catch below,
                        // and no activity starts.
                        JSONObject chapter = (JSONObject) adapter.getItem(position);
                        startActivity(new Intent(activity, ChapterViewActivity.class).putExtra("id", chapter.getInt("id")).putExtra("title", chapter.getString("name")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // INVISIBLE keeps the list laid out but hidden until the first successful load. The
        // progress and failure views are added after it, so they stack above it.
        listView.setVisibility(View.INVISIBLE);
        frameLayout.addView(listView);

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
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a failed load the book stays null, so coming back to the screen retries. After a
        // success, resuming does not fetch again.
        if (adapter.book == null) {
            loadData();
        }

        trackView("BookViewController");
    }

    public void loadData() {
        if (!isRefreshing) {
            isRefreshing = true;
            failureView.hide();
            progressView.show();

            // If the intent has no id extra, the id falls back to 0.
            String path = "/comic/books/" + getIntent().getIntExtra("id", 0) + ".json";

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
        // Cleared before anything that can throw, so a parse error still leaves loadData able to
        // run again.
        isRefreshing = false;
        progressView.hide();

        if (result == null) {
            failureView.show();
        } else {
            // A non-JSON body throws here, before the list becomes visible, and the caller shows
            // the failure view.
            adapter.book = new JSONObject(result);
            // Rebinds the rows and redraws the ones already on screen so they show the new book.
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            listView.setVisibility(View.VISIBLE);
        }
    }
}
