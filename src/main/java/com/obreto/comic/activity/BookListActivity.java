/*
 * Paged, filterable grid of books. Filters live in the parameters map: the intent's "parameter"
 * pair, the sort spinner and the search box each edit it and call topRefresh, which cancels the
 * pending request, empties the adapter and loads page 1. loadData turns the map into a query
 * string, asks for the page after the loaded items and keeps the Future in request so it can be
 * cancelled; loadDataCallback appends what comes back. Scrolling to the end of a full page calls
 * bottomRefresh for the next page, and the isRefreshing flag keeps at most one load running.
 */
package com.obreto.comic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obreto.comic.adapter.BookListAdapter;
import com.obreto.comic.view.FailureView;
import com.obreto.comic.view.ProgressView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookListActivity extends BaseActivity {

    public SwipeRefreshLayout swipeRefreshLayout;
    public GridView gridView;
    public ProgressView progressView;
    public FailureView failureView;
    public BookListAdapter adapter;
    /**
     * Filter pairs sent as query parameters; loadData puts keys into the URL as they are and
     * encodes values.
     */
    public HashMap<String, String> parameters = new HashMap<>();
    public boolean isRefreshing = false;
    /**
     * The latest pending load, kept so topRefresh can cancel it.
     */
    public Future<String> request;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout linearLayout = this.linearLayout();

        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"最新", "人气"});
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is saved and becomes the starting selection of the next list
                // opened.
                Prefs.putInt("currentBookListSpinnerPosition", position);
                // Position 0 adds release-date descending order; any other position removes that
                // key, so no order parameter is sent.
                if (position == 0) {
                    parameters.put("order[released_at]", "desc");
                }
                if (position > 0) {
                    parameters.remove("order[released_at]");
                }
                topRefresh();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The saved position is applied first, then replaced when the intent carries a filter
        // pair: a pair keyed order[released_at] selects position 0, any other key position 1.
        spinner.setSelection(Prefs.getInt("currentBookListSpinnerPosition", 0));
        String[] parameter = this.getIntent().getStringArrayExtra("parameter");
        if (parameter != null) {
            // Only the first two elements of the extra are read, as key and value.
            parameters.put(parameter[0], parameter[1]);
            spinner.setSelection(parameter[0].equals("order[released_at]") ? 0 : 1);
        }

        SearchView searchView = new SearchView(this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Every keystroke replaces the query filter and restarts from page 1; clearing the
                // box sends query with an empty value instead of removing it.
                parameters.put("query", newText);
                topRefresh();
                return false;
            }
        });
        Toolbar toolbar = this.toolbar();
        toolbar.getMenu().add("").setActionView(spinner).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        toolbar.getMenu().add("").setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        toolbar.setTitle(this.getIntent().hasExtra("title") ? this.getIntent().getStringExtra("title") : "漫画");
        linearLayout.addView(toolbar);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.rgb(247, 247, 247));
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(frameLayout);

        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                topRefresh();
            }
        });
        frameLayout.addView(swipeRefreshLayout);

        gridView = new GridView(this);
        gridView.setAdapter(adapter = new BookListAdapter(this));
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        gridView.setDrawSelectorOnTop(true);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This gives about one column per 120 dp of width. For example, 1080 px at density 3 gives
        // 360 / 120 = 3 columns. A screen under 120 dp wide gets 0.
        int numColumns = (int) (metrics.widthPixels / gridView.getResources().getDisplayMetrics().density) / 120;
        gridView.setNumColumns(numColumns);
        final BookListActivity activity = this;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject item = (JSONObject) adapter.getItem(position);
                    startActivity(new Intent(activity, BookViewActivity.class).putExtra("id", item.getInt("id")).putExtra("title", item.getString("name")));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the user scrolls to the end of a full page
                if (this.scrollState != SCROLL_STATE_IDLE) {
                    // Reached only while the user is scrolling or flinging. 60 is the page size
                    // sent as "per", so a total that is not a multiple of 60 means the last page
                    // came back short and nothing more is asked for. For example, 120 items with
                    // position 119 visible loads page 3, while 130 items never trigger a load.
                    if ((totalItemCount % 60) == 0) {
                        if (gridView.getLastVisiblePosition() == totalItemCount - 1) {
                            bottomRefresh();
                        }
                    }
                }
            }
        });
        // Hidden until loadDataCallback gets a first non-null result.
        gridView.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.addView(gridView);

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
        // Only an empty adapter triggers a load, so returning from a book keeps the pages already
        // loaded.
        if (adapter.getCount() == 0) {
            this.loadData();
        }
        this.trackView("BookListController");
    }

    public void topRefresh() {
        // Emptying the adapter first makes loadData ask for page 1. A load still in flight was asked
        // for the old filter or page, so it is cancelled and its answer dropped.
        if (request != null) request.cancel();
        // Cleared after the cancel so the guard in loadData lets the new request start; the
        // cancelled callback returns early and never resets it itself.
        isRefreshing = false;
        adapter.books = new JSONArray();
        adapter.notifyDataSetChanged();
        gridView.invalidateViews();
        this.loadData();
    }

    public void bottomRefresh() {
        // Unlike topRefresh, this keeps the loaded books, so loadData asks for the following page;
        // it does nothing while a load is running.
        this.loadData();
    }

    public void loadData() {
        if (!isRefreshing) {
            isRefreshing = true;
            failureView.hide();
            // During a swipe refresh only the layout's spinner shows; otherwise only the centered
            // progress view shows.
            if (!swipeRefreshLayout.isRefreshing()) {
                progressView.show();
            } else {
                progressView.hide();
            }
            // With {query=abc, order[released_at]=desc} this builds
            // "&query=abc&order[released_at]=desc" in HashMap order, which is not fixed, giving
            // books.json?&query=abc&... before Ion adds page and per.
            String condition = "";
            for (int i = 0; i < parameters.size(); i++) {
                condition += "&" + parameters.keySet().toArray()[i] + "=" + Uri.encode(parameters.get(parameters.keySet().toArray()[i]));
            }
            // page numbers start at 1; request the page following the loaded items
            request = Ion.with(this).load(baseURL() + "/comic/books.json?" + condition).addQuery("page", "" + (adapter.getCount() + 120 - 1) / 60).addQuery("per", "" + 60).asString().setCallback(new FutureCallback<String>() {
                public void onCompleted(Exception e, String result) {
                    // Answers to cancelled requests are dropped here before they can touch the
                    // adapter or isRefreshing.
                    if (e instanceof CancellationException) return;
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
        // State is reset before parsing, so a bad response still allows another load. A null
        // result means the request failed. A body that is not a JSON array throws, and the caller
        // then shows the failure view too.
        isRefreshing = false;
        progressView.hide();
        swipeRefreshLayout.setRefreshing(false);
        if (result == null) {
            failureView.show();
        } else {
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                // Items are appended to the books already shown, so each page extends the grid;
                // only topRefresh empties it.
                adapter.books.put(array.get(i));
            }
            adapter.notifyDataSetChanged();
            gridView.invalidateViews();
            gridView.setVisibility(View.VISIBLE);
        }
    }
}
