/*
 * Checks the tab host that starts the app. The first back press only shows a toast; the second,
 * sent straight after it, finishes the activity. The four tabs must appear with their labels and
 * open their activities in a fixed order.
 */
package com.obreto.comic;

import android.view.KeyEvent;
import android.widget.TabWidget;

import com.obreto.comic.activity.BookFeaturedActivity;
import com.obreto.comic.activity.BookListActivity;
import com.obreto.comic.activity.PreferencesActivity;
import com.obreto.comic.activity.TabActivity;
import com.obreto.comic.activity.UserHistoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TabActivityTest extends AppCase {
    @Test
    public void showsFourTabsAndLeavesOnSecondBack() {
        TabActivity tab = launch();
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(tab.isFinishing());
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tab.isFinishing());

        TabWidget tabs = tab.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        Class<?>[] activities = {BookFeaturedActivity.class, BookListActivity.class, UserHistoryActivity.class, PreferencesActivity.class};
        String[] labels = {"精选", "作品", "记录", "更多"};
        // tab clicks tab view i and looks its activity up under the id "i", so labels and classes
        // must line up by index.
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], texts(tabs.getChildTabViewAt(i)).get(0));
            assertEquals(activities[i], tab(tab, i).getClass());
        }
    }
}
