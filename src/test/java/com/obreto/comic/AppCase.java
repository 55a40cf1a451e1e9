package com.obreto.comic;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obreto.comic.activity.BaseActivity;
import com.obreto.comic.activity.BookViewActivity;
import com.pixplicity.easyprefs.library.Prefs;
import com.obreto.comic.activity.TabActivity;
import com.obreto.comic.activity.UserSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import comics.ComicsServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each case gets a fresh stub comics server, with the app pointed at it, and a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected ComicsServer server;

    @Before
    public void startServer() throws Exception {
        serve();
        BaseActivity.initialized = false;
        Prefs.initPrefs(RuntimeEnvironment.getApplication());
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** Starts the stub server and points the app at it. */
    public void serve() throws Exception {
        server = new ComicsServer();
        System.setProperty("comic.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("comic.server");
    }

    /** Lets the main looper run until the condition holds; Ion and the image loader answer through it. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static TabActivity launch() {
        return Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /** Taps the tab at that index and gives its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(TabActivity tabs, int index) {
        ((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        return (T) tabs.localActivityManager.getActivity("" + index);
    }

    /** Starts the activity that the app last asked for, as Android would. */
    public static <T extends Activity> T follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a book's detail, as a tap on the book does, and waits for it to load. */
    public static BookViewActivity openBook(int id) throws InterruptedException {
        BookViewActivity book = start(new Intent(RuntimeEnvironment.getApplication(), BookViewActivity.class).putExtra("id", id));
        until(() -> book.listView.getVisibility() == View.VISIBLE);
        return book;
    }

    /** The toolbar atop a screen. */
    public static Toolbar toolbar(Activity activity) {
        return (Toolbar) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the toolbar's entry with that title. */
    public static void tapMenu(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        toolbar(activity).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Signs in through the app's own sign-in screen as the stub server's registered reader. */
    public static void signIn() throws InterruptedException {
        UserSignInActivity signIn = Robolectric.buildActivity(UserSignInActivity.class).setup().get();
        signIn.emailText.setText("reader@mail.example");
        signIn.passwordText.setText("secret123");
        signIn.signInButton.performClick();
        until(signIn::isFinishing);
    }

    /** Taps a row, the shown one where it is on screen. */
    public static void click(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, position);
    }

    /** Scrolls a list to its last row as a finger does, so that its scroll listener hears of it. */
    public static void scrollToEnd(AbsListView list) throws InterruptedException {
        int count = list.getAdapter().getCount();
        list.setSelection(count - 1);
        until(() -> list.getLastVisiblePosition() == count - 1);
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        listener.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), count);
    }

    /** Pulls to refresh. */
    public static void pull(SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** The requests that the server has had whose line holds the text. */
    public List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        for (String request : new ArrayList<>(server.requests)) if (request.contains(text)) found.add(request);
        return found;
    }

    /** The texts of the shown text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
