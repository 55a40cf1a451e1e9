/*
 * Opens the fourth tab and walks its list of entries, checking what each tap does. The outcomes
 * are read from Robolectric's shadows: the next started intent, the latest toast and the image
 * loader's memory cache. Mail and share go through a chooser, so their real intent is taken from
 * its EXTRA_INTENT.
 */
package com.obreto.comic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obreto.comic.activity.PreferencesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesActivityTest extends AppCase {
    @Test
    public void theFourEntriesOpenTheStoreClearCachesMailAndShare() throws Exception {
        PreferencesActivity more = tab(launch(), 3);
        // The list is the second child of the toolbar's parent, the view right after the toolbar.
        ListView list = (ListView) ((android.view.ViewGroup) toolbar(more).getParent()).getChildAt(1);
        // Five rows but only four texts: row 0 shows no visible text, and tapping it starts
        // nothing.
        until(() -> list.getChildCount() == 5);
        assertEquals(Arrays.asList("版本更新", "清除缓存", "意见反馈", "转发朋友"), texts(list));

        click(list, 0);
        assertNull(shadowOf(more).getNextStartedActivity());

        click(list, 1);
        Intent store = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package as its id parameter.
        assertTrue(store.getDataString().endsWith("?id=com.obreto.comic"));

        // A bitmap is put in the memory cache first, so an empty cache after the tap shows that it
        // was cleared.
        ImageLoader.getInstance().getMemoryCache().put("cover", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        click(list, 2);
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());

        click(list, 3);
        Intent chooser = shadowOf(more).getNextStartedActivity();
        assertEquals("反馈邮件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("漫画 Android 版意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(list, 4);
        chooser = shadowOf(more).getNextStartedActivity();
        assertEquals("转发朋友", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("http://comic-app.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
