package com.obreto.comic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obreto.comic.activity.BookFeaturedActivity;
import com.obreto.comic.activity.TabActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, against the stub comics server: prints what the first
 * screen shows and draws the window to target/start.png. Run by name (see README), not a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppCase {
    @Test
    public void start() throws Exception {
        TabActivity tab = launch();
        BookFeaturedActivity featured = (BookFeaturedActivity) tab.localActivityManager.getActivity("0");
        until(() -> featured.listView.getVisibility() == View.VISIBLE || featured.failureView.getVisibility() == View.VISIBLE);
        long end = System.currentTimeMillis() + 2000;
        until(() -> System.currentTimeMillis() > end);
        View window = tab.getWindow().getDecorView();
        System.out.println("Screen: " + String.join(" | ", texts(window)));
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/start.png");
    }
}
