/*
 * Home screen listing featured book lists under a toolbar with a search box. loadData fetches the
 * featured JSON through Ion and loadDataCallback swaps it into the adapter; the isRefreshing flag
 * allows one request at a time, and these two methods show or hide the progress, failure and list
 * views stacked in a FrameLayout. Swipe-to-refresh and a tap on the failure view both call
 * loadData again. Taps and searches open BookListActivity, BookViewActivity or ChapterViewActivity
 * with "id", "title" or "parameter" extras.
 */
package com.obreto.comic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obreto.comic.adapter.BookFeaturedAdapter;
import com.obreto.comic.view.FailureView;
import com.obreto.comic.view.ProgressView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookFeaturedActivity extends BaseActivity {

    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    public ProgressView progressView;
    public FailureView failureView;
    public BookFeaturedAdapter adapter;
    public boolean isRefreshing = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout linearLayout = this.linearLayout();

        SearchView searchView = new SearchView(this);
        final BookFeaturedActivity activity = this;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Submitting opens a book list filtered by the query: the pair {"query", query}
                // becomes the one filter BookListActivity puts into its parameters. Returning
                // false keeps the search view's default submit handling.
                startActivity(new Intent(activity, BookListActivity.class).putExtra("parameter", new String[]{"query", query}).putExtra("title", query));
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        Toolbar toolbar = this.toolbar();
        toolbar.getMenu().add("").setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Overrides whatever title toolbar() read from the intent.
        toolbar.setTitle(this.getApplicationInfo().loadLabel(getPackageManager()));
        linearLayout.addView(toolbar);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.rgb(247, 247, 247));
        // Weight 1 lets this area take the height left under the toolbar.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(frameLayout);

        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                loadData();
            }
        });
        frameLayout.addView(swipeRefreshLayout);

        listView = new ListView(this);
        listView.setAdapter(adapter = new BookFeaturedAdapter(this));
        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Row 0 reopens the chapter saved under "currentChapter": the book screen is
                    // started, then the chapter screen, so the chapter is on top and back leads to
                    // its book. With nothing saved, the default "" is not valid JSON, the
                    // constructor throws, and the tap is only logged.
                    if (position == 0) {
                        JSONObject chapter = new JSONObject(Prefs.getString("currentChapter", ""));
                        startActivity(new Intent(activity, BookViewActivity.class).putExtra("id", chapter.getJSONObject("book").getInt("id")).putExtra("title", chapter.getJSONObject("book").getString("name")));
                        startActivity(new Intent(activity, ChapterViewActivity.class).putExtra("id", chapter.getInt("id")).putExtra("title", chapter.getString("name")));
                    } else {
                        JSONObject list = (JSONObject) adapter.getItem(position);
                        // Only the first key that keys() returns from the row's "parameters"
                        // object is used; {"tag": "x"} becomes the pair {"tag", "x"}.
                        String key = list.getJSONObject("parameters").keys().next();
                        String value = list.getJSONObject("parameters").getString(key);
                        String[] parameter = new String[]{key, value};
                        startActivity(new Intent(activity, BookListActivity.class).putExtra("parameter", parameter).putExtra("title", list.getString("name")));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        listView.setSelector(new ColorDrawable());
        // Hidden until a successful load makes it visible in loadDataCallback.
        listView.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.addView(listView);

        progressView = new ProgressView(this);
        frameLayout.addView(progressView);

        failureView = new FailureView(this);
        failureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadData();
            }
        });
        frameLayout.addView(failureView);
    }

    protected void onResume() {
        super.onResume();
        // Data is fetched only while the adapter is empty, so returning to this screen does not
        // reload, though the rows are redrawn on every resume.
        if (adapter.getCount() == 0) {
            this.loadData();
        }
        adapter.notifyDataSetInvalidated();
        listView.invalidateViews();
        this.trackView("BookFeaturedController");
    }

    public void loadData() {
        if (!isRefreshing) {
            isRefreshing = true;
            failureView.hide();
            // During a swipe refresh the layout's own spinner already shows, so the centered
            // progress view is skipped.
            if (!swipeRefreshLayout.isRefreshing()) {
                progressView.show();
            }
            String url = baseURL() + "/comic/books/featured.json";
            Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
                // The exception argument is not checked: a failed request arrives with a null
                // result, which loadDataCallback turns into the failure view.
                public void onCompleted(Exception e, String result) {
                    try {
                        loadDataCallback(result);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        failureView.show();
                    }
                }
            });
        }
    }

    public void loadDataCallback(String result) throws Exception {
        // State is reset before parsing, so a bad response still leaves the screen ready for
        // another try. The parse exception is caught in the Ion callback, which shows the failure
        // view.
        isRefreshing = false;
        progressView.hide();
        swipeRefreshLayout.setRefreshing(false);
        if (result == null) {
            failureView.show();
        } else {
            // The whole array replaces the earlier lists rather than being appended.
            adapter.lists = new JSONArray(result);
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            listView.setVisibility(View.VISIBLE);
        }
    }
}
