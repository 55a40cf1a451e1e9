/*
 * Robolectric tests for the reading-history screen inside the tab activity, run against the
 * in-memory ComicsServer held in server. Each test seeds readings or favorites straight into the
 * server with read or server.record. It then uses open to drive the screen from signed out,
 * through sign-in, until the list has loaded. Finally it checks the rows, the activities started,
 * the requests the server logged and the Prefs values. record stamps each call with a clock that
 * rises by at least one millisecond, and the server sorts a user's records newest first, so the
 * last book seeded comes first in the list.
 */
package com.obreto.comic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.obreto.comic.activity.BookViewActivity;
import com.obreto.comic.activity.ChapterViewActivity;
import com.obreto.comic.activity.TabActivity;
import com.obreto.comic.activity.UserHistoryActivity;
import com.obreto.comic.activity.UserSignInActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import comics.ComicsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserHistoryActivityTest extends AppCase {
    /**
     * The history activity under test, set by open or by the launch path. name and the assertions
     * read it, so one of those must run first.
     */
    UserHistoryActivity history;

    /** The reader has read the first chapter of books 1 to count, the last one most lately. */
    void read(int count) {
        // Books are looked up by the id strings "1" to count, so the data must hold that many
        // books. Each record call moves the server clock forward, so book count becomes the newest
        // reading. Seeding the same book twice would move its one record rather than add a second.
        for (int i = 1; i <= count; i++) {
            JsonObject book = ComicsServer.find(server.books, "" + i);
            server.record(server.readings, server.users.get(0).getAsJsonObject(), book, book.getAsJsonArray("chapters").get(0).getAsJsonObject());
        }
    }

    /** Opens 记录, signed out, and signs in from there; then the tab shows again. */
    void open() throws InterruptedException {
        // setup takes the tab host through create, start and resume. Index 2 of the tabs gives the
        // history screen.
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
        history = tab(tabs.get(), 2);
        // When signed out, the screen starts the sign-in activity by itself. peek leaves the
        // intent queued so the assertion below can still pop it.
        until(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(View.VISIBLE, history.failureView.getVisibility());
        assertEquals(UserSignInActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertEquals("登录", toolbar(history).getMenu().getItem(1).getTitle());
        signIn();
        // The tab host is paused and resumed so the screen sees the new session before the menu
        // title is checked.
        tabs.pause().resume();
        assertEquals("退出", toolbar(history).getMenu().getItem(1).getTitle());
        // Waiting for both a visible list and a finished refresh means later adapter counts cover
        // the first page.
        until(() -> history.listView.getVisibility() == View.VISIBLE && !history.isRefreshing);
    }

    String name(int row) throws Exception {
        // Each row is the server's JSON record. Its book object is the server's summary of id,
        // name and cover.
        return ((JSONObject) history.adapter.getItem(row)).getJSONObject("book").getString("name");
    }

    @Test
    public void signedOutOpensSignInThenListsReadingsNewestFirst() throws Exception {
        // This seeds books 1, 2 and 3. Book 3 is recorded last, so it heads the list.
        read(3);
        open();
        assertEquals(3, history.adapter.getCount());
        String book = ComicsServer.find(server.books, "3").get("name").getAsString();
        assertEquals(book, texts(history.listView.getChildAt(0)).get(0));
        // The second text is the chapter name, a line break, then a relative time ending in "ago".
        // read always records each book's chapter at index 0.
        assertTrue(texts(history.listView.getChildAt(0)).get(1).matches("第1话\\n.*ago"));

        click(history.listView, 0);
        // getNextStartedActivity pops intents in start order, so the chapter view was started
        // before the book view for id 3.
        Intent chapter = shadowOf(history).getNextStartedActivity(), opened = shadowOf(history).getNextStartedActivity();
        assertEquals(ChapterViewActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(BookViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("id", 0));
    }

    @Test
    public void pagesByThirtyAndFavoritesAreRemembered() throws Exception {
        // 35 readings make a full page of 30 plus a page of 5. For page=2&per=30 the server's
        // page() returns subList(30, 35).
        read(35);
        server.record(server.favorites, server.users.get(0).getAsJsonObject(), ComicsServer.find(server.books, "2"), null);
        open();
        assertEquals(30, history.adapter.getCount());
        scrollToEnd(history.listView);
        until(() -> history.adapter.getCount() == 35);
        assertEquals(1, requests("readings.json?page=2&per=30").size());
        // Page 2 returned 5 rows, fewer than 30. A further scroll to the end must not ask for page
        // 3.
        scrollToEnd(history.listView);
        until(() -> !history.isRefreshing);
        assertTrue(requests("page=3").isEmpty());

        ((Spinner) toolbar(history).getMenu().getItem(0).getActionView()).setSelection(1);
        until(() -> history.adapter.getCount() == 1 && !history.isRefreshing);
        assertEquals("第3话", ((JSONObject) history.adapter.getItem(0)).getJSONObject("chapter").getString("name"));
        assertEquals(1, Prefs.getInt("currentUserHistorySpinnerPosition", 0));
    }

    @Test
    public void pullingWhileAPageLoadsStartsAgainFromPageOne() throws Exception {
        read(35);
        open();
        // The scroll starts a page-2 load and the pull arrives before that load ends. The result
        // is 30 rows, not 35, with book 35 first again, so the list was rebuilt from page 1
        // instead of having page 2 appended.
        scrollToEnd(history.listView);
        pull(history.swipeRefreshLayout);
        until(() -> !history.isRefreshing && !history.swipeRefreshLayout.isRefreshing());
        assertEquals(30, history.adapter.getCount());
        assertEquals(ComicsServer.find(server.books, "35").get("name").getAsString(), name(0));
    }

    @Test
    public void anExpiredSessionShowsTheRetryView() throws Exception {
        // A user id is in Prefs, but the server holds no session for this client. owner()
        // therefore gets a null user, and the readings call answers 401. The screen must then show
        // the retry view and keep the list INVISIBLE.
        Prefs.putInt("currentUserId", 1);
        history = tab(launch(), 2);
        until(() -> history.failureView.getVisibility() == View.VISIBLE && !history.isRefreshing);
        assertEquals(View.INVISIBLE, history.listView.getVisibility());
    }

    @Test
    public void aTimeWithoutMillisecondsStillShowsItsRow() throws Exception {
        read(1);
        open();
        // The server always formats updated_at with milliseconds (.SSS), so a record without them
        // is added by hand. The wait passes only once both rows are laid out.
        history.adapter.items.put(new JSONObject("{\"id\":9,\"updated_at\":\"2026-12-01T10:00:00Z\",\"book\":{\"id\":2,\"name\":\"书\",\"cover\":\"cover1.png\"},\"chapter\":{\"id\":4,\"name\":\"第1话\"}}"));
        history.adapter.notifyDataSetChanged();
        until(() -> history.listView.getChildCount() == 2);
    }

    @Test
    public void deleteDropsExactlyTheChosenRowAndSignOutClearsAll() throws Exception {
        read(3);
        // A saved current chapter lets the sign-out step check that it is cleared as well.
        Prefs.putString("currentChapter", "{\"id\":1,\"name\":\"第1话\",\"book\":{\"id\":1,\"name\":\"剑骑士 1\",\"cover\":\"cover2.png\"}}");
        open();
        String first = name(0), last = name(2);
        // Row 1 is book 2, the middle one. Checking that the books in rows 0 and 2 keep their
        // order shows that no neighbour was deleted. Item 2 of the row's dialog is the choice that
        // leads to the delete confirmation.
        history.listView.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除吗？", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> history.adapter.getCount() == 2);
        assertEquals(first, name(0));
        assertEquals(last, name(1));
        // The server removes a record only for its owner, so this count dropping to 2 shows the
        // DELETE arrived with the session.
        assertEquals(2, server.readings.size());

        tapMenu(history, "退出");
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出吗？", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out completes asynchronously, so the test waits on Prefs. The server logs each
        // request as the method, a space and the URI, which is the form the sign-out count below
        // matches.
        until(() -> !Prefs.contains("currentUserId"));
        assertFalse(Prefs.contains("currentChapter"));
        assertEquals(1, requests("DELETE /users/sign_out.json").size());
        assertEquals(0, history.adapter.getCount());
        assertEquals("登录", toolbar(history).getMenu().getItem(1).getTitle());
    }
}
