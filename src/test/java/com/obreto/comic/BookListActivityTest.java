/*
 * Drives the second tab, a paged grid of books, against the stub server. Pages hold 60 books and
 * are asked for with page and per parameters; a page shorter than 60 ends the paging. The order
 * spinner and the search view both sit in the toolbar menu and restart the load from page one. The
 * chosen order is kept in Prefs so that a new list screen starts with it.
 */
package com.obreto.comic;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;

import com.obreto.comic.activity.BookListActivity;
import com.obreto.comic.activity.BookViewActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookListActivityTest extends AppCase {
    BookListActivity list;

    void open() throws InterruptedException {
        // isRefreshing must also be false, since the grid may turn visible before the first page
        // has finished loading.
        list = tab(launch(), 1);
        until(() -> list.gridView.getVisibility() == View.VISIBLE && !list.isRefreshing);
    }

    Spinner spinner() {
        return (Spinner) toolbar(list).getMenu().getItem(0).getActionView();
    }

    /**
     * Finds the adapter row's book in the server's own data by id and returns its released_at
     * text; comparing these texts is how the test checks that the newest come first.
     */
    String released(int i) throws Exception {
        return comics.ComicsServer.find(server.books, "" + ((JSONObject) list.adapter.getItem(i)).getInt("id")).get("released_at").getAsString();
    }

    @Test
    public void showsNewestSixtyAndOpensATappedBook() throws Exception {
        open();
        assertEquals(60, list.adapter.getCount());
        for (int i = 1; i < 60; i++) assertTrue(released(i - 1).compareTo(released(i)) >= 0);
        click(list.gridView, 3);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(((JSONObject) list.adapter.getItem(3)).getInt("id"), intent.getIntExtra("id", 0));
    }

    @Test
    public void aFullPageAsksForTheNextAndAShortOneStops() throws Exception {
        open();
        scrollToEnd(list.gridView);
        until(() -> list.adapter.getCount() == 66);
        assertEquals(1, requests("page=2&per=60").size());
        scrollToEnd(list.gridView);
        until(() -> !list.isRefreshing);
        assertEquals(0, requests("page=3").size());
    }

    @Test
    public void orderIsRememberedAndTypingRefiltersFromPageOne() throws Exception {
        open();
        // Spinner position 1 loads without an order parameter and is stored under
        // currentBookListSpinnerPosition, which a newly built list screen reads back.
        spinner().setSelection(1);
        int before = requests("books.json").size();
        until(() -> requests("books.json").size() == before + 1 && !list.isRefreshing);
        assertFalse(requests("books.json").get(before).contains("order"));
        assertEquals(1, Prefs.getInt("currentBookListSpinnerPosition", 0));
        BookListActivity next = start(new Intent(list, BookListActivity.class));
        assertEquals(1, ((Spinner) toolbar(next).getMenu().getItem(0).getActionView()).getSelectedItemPosition());

        scrollToEnd(list.gridView); // page 2 is still loading when the text comes
        ((SearchView) toolbar(list).getMenu().getItem(1).getActionView()).setQuery("骑士", false);
        until(() -> requests("query=%E9%AA%91%E5%A3%AB").size() == 1 && !list.isRefreshing);
        assertTrue(requests("query=%E9%AA%91%E5%A3%AB").get(0).contains("page=1&"));
        assertTrue(list.adapter.getCount() > 0);
        for (int i = 0; i < list.adapter.getCount(); i++) assertTrue(((JSONObject) list.adapter.getItem(i)).getString("name").contains("骑士"));

        // A pull repeats the current query, so a second request carrying it is expected.
        pull(list.swipeRefreshLayout);
        until(() -> requests("query=%E9%AA%91%E5%A3%AB").size() == 2 && !list.swipeRefreshLayout.isRefreshing());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void aLowDensityScreenGetsOneColumnPer120dp() throws Exception {
        open();
        assertEquals(2, list.gridView.getNumColumns());
    }
}
