/*
 * Tests the chapter reader, opened the way a reader does it from a chapter row on the book's
 * detail. The pager has a slot before and after the pages, so page n is item n and the seek bar
 * shows item minus one. Tap areas on each page move back, toggle the bars or move forward; the
 * edge slots lead to the neighbouring chapter or say there is none. Opening a chapter stores it in
 * Prefs and, only when signed in, on the server; preloading happens only on Wi-Fi.
 */
package com.obreto.comic;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obreto.comic.activity.BookViewActivity;
import com.obreto.comic.activity.ChapterViewActivity;
import com.obreto.comic.view.ChapterPage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChapterViewActivityTest extends AppCase {
    ChapterViewActivity reader;

    /** Opens the chapter from its row on the book's detail, as a reader does. */
    void open(int book, int row) throws InterruptedException {
        BookViewActivity detail = openBook(book);
        click(detail.listView.getWrappedList(), row);
        reader = follow(detail);
        // The pager is hidden until the chapter's page list has loaded, so its visibility marks
        // the end of the load.
        until(() -> reader.viewPager.getVisibility() == View.VISIBLE);
    }

    /** The page on screen: the one that the pager has scrolled to. */
    ChapterPage shown() throws InterruptedException {
        // ViewPager children are not kept in item order, so the page on screen is the child whose
        // left edge equals the pager's scroll, and only after layout has settled.
        until(() -> !reader.viewPager.isLayoutRequested());
        for (int i = 0; i < reader.viewPager.getChildCount(); i++)
            if (reader.viewPager.getChildAt(i).getLeft() == reader.viewPager.getScrollX()) return (ChapterPage) reader.viewPager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    /**
     * Child 2 of a page holds the tap areas: 0 moves back, 1 toggles the toolbar and seek bar, 2
     * moves forward.
     */
    void tap(int area) throws InterruptedException {
        ((ViewGroup) shown().getChildAt(2)).getChildAt(area).performClick();
    }

    @Test
    public void readsPagesByTapsAndSeekBarAndMarksTheChapterRead() throws Exception {
        signIn();
        open(1, 3);
        // Item 0 is the leading edge slot, so the first page is item 1 and the toolbar starts
        // hidden.
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertEquals(View.INVISIBLE, reader.toolbar.getVisibility());
        ChapterPage first = shown();
        assertEquals("/upload/page3.png", first.page);
        until(() -> first.imageView.getDrawable() != null);
        assertEquals(View.INVISIBLE, first.progressButton.getVisibility());
        assertEquals(View.INVISIBLE, first.failureView.getVisibility());

        tap(2);
        // Moving to item 2 sets the seek bar to 1, one less than the item.
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertEquals(1, reader.seekBar.getProgress());
        tap(0);
        assertEquals(1, reader.viewPager.getCurrentItem());
        tap(1);
        assertEquals(View.VISIBLE, reader.toolbar.getVisibility());
        assertEquals(View.VISIBLE, reader.seekBarLayout.getVisibility());
        tap(1);
        assertEquals(View.INVISIBLE, reader.seekBarLayout.getVisibility());

        reader.seekBar.setProgress(2);
        // setProgress alone is not a user drag, so the listener's onStopTrackingTouch is called
        // directly; progress 2 maps to item 3.
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(reader.seekBar, "mOnSeekBarChangeListener").onStopTrackingTouch(reader.seekBar);
        assertEquals(3, reader.viewPager.getCurrentItem());

        assertEquals(2, new JSONObject(Prefs.getString("currentChapter", "")).getInt("id"));
        // The reading is sent to the server asynchronously after being stored in Prefs, so the
        // test waits for it to arrive.
        until(() -> server.readings.size() == 1);
        assertEquals(2, server.readings.get(0).get("chapter").getAsInt());
    }

    @Test
    public void edgeSlotsOpenTheNeighbourOrSayThereIsNone() throws Exception {
        // Row 2 of the detail is the first chapter (id 1), which has no previous chapter.
        open(1, 2);
        tap(0);
        assertEquals(0, reader.viewPager.getCurrentItem());
        assertEquals("没有了", shown().textView.getText().toString());
        assertFalse(reader.isFinishing());
        // pages.length + 1 is the trailing edge slot; reaching it shows the next chapter's name as
        // a toast, starts that chapter and finishes this reader.
        reader.viewPager.setCurrentItem(reader.adapter.pages.length + 1, false);
        assertEquals(reader.seekBar.getMax(), reader.seekBar.getProgress());
        assertTrue(reader.isFinishing());
        assertEquals("第2话", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ChapterViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("id", 0));
    }

    @Test
    public void signedOutSavesOnlyHereAndPreloadsOnlyOnWifi() throws Exception {
        // Not signed in: the chapter is stored in Prefs but no read.json request may reach the
        // server.
        open(1, 2);
        assertEquals(1, new JSONObject(Prefs.getString("currentChapter", "")).getInt("id"));
        assertEquals("没有连上 WIFI", ShadowToast.getTextOfLatestToast());
        // Without Wi-Fi the third page must not have been fetched ahead.
        assertTrue(requests(reader.adapter.pages[2]).isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making the active network Wi-Fi and calling preload must then fetch that page.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        reader.preload();
        until(() -> !requests(reader.adapter.pages[2]).isEmpty());
        assertTrue(requests("read.json").isEmpty());
    }

    @Test
    public void aPageThatFailsShowsRetryWhoseTapLoadsItAgain() throws Exception {
        open(1, 2);
        ChapterPage page = shown();
        // Clearing both image caches forces loadData to fetch again from the stopped server, so
        // the page fails.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        server.stop();
        page.loadData();
        until(() -> page.failureView.getVisibility() == View.VISIBLE);
        // A new server is started before the retry tap, which must fetch the page again and hide
        // both the progress and failure views.
        serve();
        page.failureView.performClick();
        until(() -> !requests(page.page).isEmpty() && page.progressButton.getVisibility() == View.INVISIBLE && page.failureView.getVisibility() == View.INVISIBLE);
    }
}
