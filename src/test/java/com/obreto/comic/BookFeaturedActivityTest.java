/*
 * Drives the first tab of a freshly launched TabActivity against the stub server. Each test waits
 * for the list to show, then acts on it: taps rows, grid cells and search, pulls to refresh, or
 * recovers from a failed load. Every tap is checked by popping the intents the activity started
 * through Robolectric's shadow rather than by following them, so no further screen is built unless
 * a test calls start. A saved currentChapter in Prefs decides what the first row shows.
 */
package com.obreto.comic;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.obreto.comic.activity.BookFeaturedActivity;
import com.obreto.comic.activity.BookListActivity;
import com.obreto.comic.activity.BookViewActivity;
import com.obreto.comic.activity.ChapterViewActivity;
import com.obreto.comic.view.BookFeaturedCell;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookFeaturedActivityTest extends AppCase {
    BookFeaturedActivity featured;

    /**
     * The tab activity is looked up by the tab id "0" in the TabActivity's localActivityManager.
     * Waiting for listView to turn visible is what marks the featured load as finished, because it
     * stays hidden until the answer arrives.
     */
    void open() throws InterruptedException {
        featured = (BookFeaturedActivity) launch().localActivityManager.getActivity("0");
        until(() -> featured.listView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void showsListsAndOpensWhatIsTapped() throws Exception {
        // The saved chapter JSON must hold the book's id and name inside it, since the first row
        // shows the book name and the chapter name and a tap on it opens both by id.
        Prefs.putString("currentChapter", "{\"id\":2,\"name\":\"第2话\",\"book\":{\"id\":1,\"name\":\"剑骑士 1\",\"cover\":\"cover2.png\"}}");
        open();
        assertEquals(4, featured.adapter.getCount());
        assertEquals(Arrays.asList("剑骑士 1", "第2话", "热血精选", "显示全部"), texts(featured.listView).subList(0, 4));
        assertTrue(((BookFeaturedCell) featured.listView.getChildAt(1)).gridView.getCount() > 0);

        click(featured.listView, 0);
        // The latest first: the chapter, opened on top of its book.
        Intent chapter = shadowOf(featured).getNextStartedActivity(), book = shadowOf(featured).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(1, book.getIntExtra("id", 0));
        assertEquals(ChapterViewActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(2, chapter.getIntExtra("id", 0));

        // Row 2 is a section's heading; its tap starts BookListActivity with the filter passed as
        // a key/value string array plus a title of its own, which need not equal the heading's
        // shown text.
        click(featured.listView, 2);
        Intent list = shadowOf(featured).getNextStartedActivity();
        assertEquals(BookListActivity.class.getName(), list.getComponent().getClassName());
        assertArrayEquals(new String[]{"status", "完结"}, list.getStringArrayExtra("parameter"));
        assertEquals("完结佳作", list.getStringExtra("title"));

        // Child 1 of the list is a section cell holding a grid of books; the title sent for a
        // tapped book must equal the first shown text of that grid cell.
        BookFeaturedCell section = (BookFeaturedCell) featured.listView.getChildAt(1);
        click(section.gridView, 1);
        Intent opened = shadowOf(featured).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(texts(section.gridView.getChildAt(1)).get(0), opened.getStringExtra("title"));

        // pull calls the refresh listener directly, so the test passes only once a second
        // featured.json request has reached the server and the spinner has stopped.
        pull(featured.swipeRefreshLayout);
        until(() -> requests("featured.json").size() == 2 && !featured.swipeRefreshLayout.isRefreshing());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void aLowDensityScreenGetsOneColumnPer120dp() throws Exception {
        open();
        assertEquals(2, ((BookFeaturedCell) featured.listView.getChildAt(1)).gridView.getNumColumns());
    }

    @Test
    public void searchOpensTheGridFilteredByTheQuery() throws Exception {
        // Submitting (the second argument true) sends the query to the search listener, which
        // starts the list screen titled with the query.
        open();
        ((SearchView) toolbar(featured).getMenu().getItem(0).getActionView()).setQuery("侦探", true);
        Intent intent = shadowOf(featured).getNextStartedActivity();
        assertEquals("侦探", intent.getStringExtra("title"));
        BookListActivity list = start(intent);
        until(() -> list.adapter.getCount() > 0);
        // Each cell's first text is its book name, so every result containing the query shows that
        // the filter reached the server.
        for (int i = 0; i < list.adapter.getCount(); i++) assertTrue(texts(list.gridView.getAdapter().getView(i, null, list.gridView)).get(0).contains("侦探"));
        assertEquals("侦探", texts(toolbar(list)).get(0));
    }

    @Test
    public void failedLoadShowsRetryThatLoadsOnceTheServerAnswers() throws Exception {
        // With the server stopped before launch, the first load fails; the list is then INVISIBLE
        // rather than GONE.
        server.stop();
        featured = (BookFeaturedActivity) launch().localActivityManager.getActivity("0");
        until(() -> featured.failureView.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, featured.listView.getVisibility());
        // serve starts a new server and points the app at it again; tapping the failure view must
        // run the load once more.
        serve();
        featured.failureView.performClick();
        until(() -> featured.listView.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, featured.failureView.getVisibility());
    }
}
