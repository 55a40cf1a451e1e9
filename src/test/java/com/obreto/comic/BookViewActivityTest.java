/*
 * Checks the book detail screen opened by openBook for the book with id 1. Rows sit in a
 * sticky-header list: a header row, a description row that expands on tap, then one row per
 * chapter. The toolbar's subscribe entry posts to the server, which records a favorite only for a
 * signed-in reader; failures show different toasts when signed out and when the server is gone.
 */
package com.obreto.comic;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obreto.comic.activity.BookViewActivity;
import com.obreto.comic.activity.ChapterViewActivity;
import com.obreto.comic.view.ListViewCell;
import com.obreto.comic.view.ListViewHeader;

import org.junit.Test;
import se.emilsjolander.stickylistheaders.WrapperView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookViewActivityTest extends AppCase {
    @Test
    public void showsTheBookAndOpensChaptersAndSubscribes() throws Exception {
        // Signing in first lets the subscribe request succeed and be stored in server.favorites.
        signIn();
        BookViewActivity book = openBook(1);
        // The sticky-header list wraps a plain ListView whose rows are WrapperViews; getItem gives
        // the cell inside each.
        ListView list = book.listView.getWrappedList();
        assertEquals(Arrays.asList("剑骑士 1", "作者：周远\n类型：恋爱\n状态：完结\n发布：2026-06-12\n"), texts(list.getChildAt(0)));
        assertTrue(texts(list.getChildAt(1)).contains("介绍"));
        assertTrue(texts(list.getChildAt(2)).containsAll(Arrays.asList("阅读", "第1话")));

        TextView description = ((ListViewCell) ((WrapperView) list.getChildAt(1)).getItem()).detailTextView;
        // The description is capped at 4 lines until its row is tapped, which lifts the cap to
        // Integer.MAX_VALUE.
        assertEquals(4, description.getMaxLines());
        click(list, 1);
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        // Row 3 is the second chapter row, so it must open the chapter with id 2.
        click(list, 3);
        Intent chapter = shadowOf(book).getNextStartedActivity();
        assertEquals(ChapterViewActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(2, chapter.getIntExtra("id", 0));
        assertEquals("第2话", chapter.getStringExtra("title"));

        tapMenu(book, "订阅");
        until(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.favorites.size());
        assertEquals(1, server.favorites.get(0).get("book").getAsInt());
    }

    @Test
    public void everyChapterRowIsHeadedRead() throws Exception {
        BookViewActivity book = openBook(1);
        // Five rows: header, description and three chapters; the chapter rows at positions 2 to 4
        // share header id 2 and the same header text.
        assertEquals(5, book.adapter.getCount());
        for (int i = 2; i < 5; i++) {
            assertEquals(2, book.adapter.getHeaderId(i));
            assertEquals("阅读", ((ListViewHeader) book.adapter.getHeaderView(i, null, book.listView)).textView.getText().toString());
        }
    }

    @Test
    public void subscribingSignedOutOrWithTheServerGoneFails() throws Exception {
        // No signIn here, so the first subscribe gets the failure toast; once the server is
        // stopped the same tap must yield the network error toast instead.
        BookViewActivity book = openBook(1);
        tapMenu(book, "订阅");
        until(() -> "订阅失败".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        tapMenu(book, "订阅");
        until(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
    }
}
