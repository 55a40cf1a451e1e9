/*
 * Shows the signed-in user's comic records as a paged list. A toolbar spinner picks one of two
 * server lists, and a menu item signs the user in or out. loadData builds a page request from the
 * adapter's current row count, and loadDataCallback appends the parsed JSON array to
 * adapter.items. topRefresh clears the list before reloading, while bottomRefresh asks for the
 * next page. These share the isRefreshing flag and the request future, so only one load runs at a
 * time and a stale one can be cancelled. Tapping or long-pressing a row opens book and chapter
 * screens, and a context entry deletes the record on the server before removing it locally.
 */
package com.obreto.comic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.obreto.comic.adapter.UserHistoryAdapter;
import com.obreto.comic.view.FailureView;
import com.obreto.comic.view.ProgressView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHistoryActivity extends BaseActivity {

    /**
     * Held so anonymous listeners and server callbacks can start activities and build dialogs with
     * this activity.
     */
    public Context context;
    public Toolbar toolbar;
    public Spinner spinner;
    public ListView listView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ProgressView progressView;
    public FailureView failureView;
    public UserHistoryAdapter adapter;
    /**
     * True while a page load is pending. loadData does nothing while it is set, which also stops
     * repeated scroll events from stacking requests. Only loadDataCallback and topRefresh clear
     * it.
     */
    public boolean isRefreshing = false;
    /**
     * Pending page request, kept so topRefresh can cancel it when the tab changes or the user
     * pulls to refresh.
     */
    public Future<String> request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        LinearLayout view = linearLayout();

        spinner = new Spinner(this);
        // Position 0 of this adapter selects the readings endpoint and position 1 the favorites
        // endpoint, both in loadData and in the delete request.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "浏览", "订阅" });
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Storing the position lets a later launch reopen the same tab through
                // setSelection below. Any change of tab restarts the list from page 1.
                Prefs.putInt("currentUserHistorySpinnerPosition", position);
                topRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setSelection(Prefs.getInt("currentUserHistorySpinnerPosition", 0));

        toolbar = toolbar();
        // Menu item 0 carries the spinner and item 1 the sign-in/sign-out action. update and the
        // click listener reach the action by index 1, so the order these are added in matters.
        toolbar.getMenu().add("").setActionView(spinner).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().add("").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A stored currentUserId is the sign-in test used throughout. Signed-in users get
                // a confirmation before signOut, and others are sent to the sign-in screen.
                if (Prefs.contains("currentUserId")) {
                    new AlertDialog.Builder(context).setNegativeButton("取消", null).setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            signOut();
                        }
                    }).setTitle("确定退出吗？").create().show();
                } else {
                    startActivity(new Intent(context, UserSignInActivity.class));
                }
                return false;
            }
        });
        toolbar.setTitle("记录");
        view.addView(toolbar);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.rgb(247, 247, 247));
        // Weight 1 lets the frame fill the space left under the toolbar. Its children are stacked,
        // so the progress and failure views added later sit over the list.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        view.addView(frameLayout);

        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                topRefresh();
            }
        });
        frameLayout.addView(swipeRefreshLayout);

        listView = new ListView(this);
        listView.setAdapter(adapter = new UserHistoryAdapter(this));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDrawSelectorOnTop(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject item = (JSONObject) adapter.getItem(position);
                    // The book screen is started before the chapter screen, so the chapter opens
                    // on top and going back from it lands on that book. A row missing book or
                    // chapter data throws and is only logged.
                    startActivity(new Intent(context, BookViewActivity.class).putExtra("id", item.getJSONObject("book").getInt("id")).putExtra("title", item.getJSONObject("book").getString("name")));
                    startActivity(new Intent(context, ChapterViewActivity.class).putExtra("id", item.getJSONObject("chapter").getInt("id")).putExtra("title", item.getJSONObject("chapter").getString("name")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Latest scroll state, remembered so onScroll can tell user scrolling apart from calls
            // made while the list sits idle.
            private int scrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Another page is requested only while the list is moving, only when the row count
                // is a multiple of 30 (a short last page means the server has no more), and only
                // once the final row is visible. For example, 60 rows with row 59 on screen asks
                // for page 3. isRefreshing in loadData drops the repeat calls that follow while
                // that request is pending.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& totalItemCount % 30 == 0) {
                    if (listView.getLastVisiblePosition() == totalItemCount-1) {
                        bottomRefresh();
                    }
                }
            }
        });
        // Hidden until loadDataCallback receives a first answer, so an empty list isn't shown
        // under the progress view.
        listView.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.addView(listView);

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        progressView = new ProgressView(this);
        frameLayout.addView(progressView);

        failureView = new FailureView(this);
        // Tapping the failure view retries the load, which sends signed-out users to the sign-in
        // screen.
        failureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadData();
            }
        });
        frameLayout.addView(failureView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are redrawn and the menu title refreshed on every return, since another screen may
        // have changed the sign-in state.
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        update();
        trackView("UserHistoryController");
        // An empty list shows the failure view as a placeholder. For a signed-in user, loadData
        // hides it again at once and fetches; a signed-out user keeps it until tapping it.
        if (adapter.items.length() == 0) {
            failureView.show();
            if (Prefs.contains("currentUserId")) {
                loadData();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            JSONObject item = (JSONObject) adapter.getItem(info.position);
            // Each entry is tagged with a numeric shortcut, which onContextItemSelected reads back
            // to pick the action, since the first two titles are names taken from the server.
            menu.add(item.getJSONObject("book").getString("name")).setNumericShortcut('0');
            menu.add(item.getJSONObject("chapter").getString("name")).setNumericShortcut('1');
            menu.add("删除").setNumericShortcut('2');
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final JSONObject history = (JSONObject) adapter.getItem(info.position);
            // '0' opens the book, '1' opens the book with the chapter on top of it, and '2' asks
            // before deleting. Any other item falls through to the superclass.
            switch (item.getNumericShortcut()) {
                case '0':
                    startActivity(new Intent(context, BookViewActivity.class).putExtra("id", history.getJSONObject("book").getInt("id")).putExtra("title", history.getJSONObject("book").getString("name")));
                    return true;
                case '1':
                    startActivity(new Intent(context, BookViewActivity.class).putExtra("id", history.getJSONObject("book").getInt("id")).putExtra("title", history.getJSONObject("book").getString("name")));
                    startActivity(new Intent(context, ChapterViewActivity.class).putExtra("id", history.getJSONObject("chapter").getInt("id")).putExtra("title", history.getJSONObject("chapter").getString("name")));
                    return true;
                case '2':
                    new AlertDialog.Builder(context).setNegativeButton("取消", null).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                final ProgressDialog progressDialog = ProgressDialog.show(context, "", "");
                                // The record's own id, not the book id, names what to delete, and
                                // the path uses whichever tab is selected when the dialog button
                                // is pressed. withResponse exposes the status code checked below.
                                Ion.with(context).load("DELETE", baseURL() + "/users/" + Prefs.getInt("currentUserId", 0) + "/comic/" + (spinner.getSelectedItemPosition() == 0 ? "readings" : "favorites") + "/" + ((JSONObject) adapter.getItem(info.position)).getInt("id") + ".json").asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {
                                        try {
                                            progressDialog.dismiss();
                                            // A missing result means the request failed, and an
                                            // error status that the server kept the row.
                                            if (result == null || result.getResult() == null) {
                                                toast("网络错误");
                                            } else if (result.getHeaders().code() >= 400) {
                                                toast("删除失败");
                                            } else {
                                                // On success the adapter gets a new array holding
                                                // every entry except the one at the long-pressed
                                                // position, keeping the rest in order. For example,
                                                // deleting position 1 from [a, b, c] leaves [a, c].
                                                JSONArray items = adapter.items;
                                                adapter.items = new JSONArray();
                                                for (int i = 0; i < items.length(); ++i) {
                                                    if (i != info.position) {
                                                        adapter.items.put(items.get(i));
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                                listView.invalidateViews();
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setTitle("确定删除吗？").create().show();
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onContextItemSelected(item);
    }

    public void topRefresh() {
        // The list is cleared first so the page computed in loadData starts at 1. A load still in
        // flight was asked for the other tab or a later page, so it is cancelled and its answer
        // dropped.
        if (request != null) request.cancel();
        isRefreshing = false;
        adapter.items = new JSONArray();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        loadData();
    }

    /**
     * Adds the next page without clearing; loadData derives the page number from the current
     * count.
     */
    public void bottomRefresh() {
        loadData();
    }

    public void loadData() {
        if (!isRefreshing) {
            isRefreshing = true;
            failureView.hide();
            // The centered progress view is shown only when the pull-to-refresh spinner isn't
            // already running, so two indicators never show together.
            if (!swipeRefreshLayout.isRefreshing()) {
                progressView.show();
            } else {
                progressView.hide();
            }
            // Without a signed-in user the sign-in screen opens and a null result goes to
            // loadDataCallback, which clears the busy flag and shows the failure view.
            if (!Prefs.contains("currentUserId")) {
                startActivity(new Intent(this, UserSignInActivity.class));
                try {
                    loadDataCallback(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The page is the current count rounded up to whole pages of 30, plus one. With 0
                // rows, (0 + 59) / 30 = 1; with 30 rows, 89 / 30 = 2.
                request = Ion.with(context).load(baseURL() + "/users/" + Prefs.getInt("currentUserId",0) + "/comic/" + (spinner.getSelectedItemPosition() == 0 ? "readings" : "favorites") + ".json").addQuery("page", "" + ((adapter.getCount() + 30 * 2 - 1) / 30)).addQuery("per", "" + 30).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A cancelled request was replaced by topRefresh, which already reset
                        // isRefreshing, so its result is ignored rather than appended.
                        if (e instanceof CancellationException) return;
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
    }
    public void loadDataCallback(String result) throws Exception {
        // The flag and spinners are reset before parsing, so a body that isn't a JSON array throws
        // (caught by the caller, which shows the failure view) without blocking later loads.
        isRefreshing = false;
        progressView.hide();
        swipeRefreshLayout.setRefreshing(false);
        // Rows are appended rather than replacing the list, which is what lets bottomRefresh grow
        // it page by page.
        if (result != null) {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); ++i) {
                adapter.items.put(jsonArray.get(i));
            }
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            listView.setVisibility(View.VISIBLE);
        } else {
            failureView.show();
        }
    }
    public void update() {
        // The title of menu item 1 follows whether a user id is stored.
        toolbar.getMenu().getItem(1).setTitle(Prefs.contains("currentUserId") ? "退出" : "登录");
    }

    public void signOut() {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "");
        // The local session is cleared only when the server answered; a network failure leaves the
        // user signed in.
        Ion.with(context).load("DELETE", baseURL() + "/users/sign_out.json").asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    progressDialog.dismiss();
                    if (result == null) {
                        toast("网络错误");
                    } else {
                        // currentChapter is dropped along with the user id, and the list is
                        // emptied and hidden so the previous user's rows don't stay on screen.
                        Prefs.remove("currentUserId");
                        Prefs.remove("currentChapter");
                        adapter.items = new JSONArray();
                        adapter.notifyDataSetChanged();
                        listView.invalidateViews();
                        listView.setVisibility(View.INVISIBLE);
                        update();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
