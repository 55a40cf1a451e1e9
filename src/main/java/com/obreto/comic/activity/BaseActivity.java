/*
 * Shared base for the app's screens: each subclass passes through onCreate, which runs one-time
 * process setup of preferences and the image loader, and then builds its UI with the helpers for a
 * vertical root layout, a toolbar, toasts and dp conversion. isRootActivity, true when the screen
 * is hosted directly inside TabActivity, decides both the double-press back behavior and the
 * toolbar's navigation icon. baseURL gives the server address that subclasses put before their
 * request paths.
 */
package com.obreto.comic.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obreto.comic.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pixplicity.easyprefs.library.Prefs;

public class BaseActivity extends Activity {

    /**
     * Static, so the setup in initialize runs once per process, not once per activity; it is set
     * before the work, so a failing setup is not retried.
     */
    public static boolean initialized = false;
    public long backPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean consumed = true;
        // A back press is intercepted only on a root screen, and true is returned for it either
        // way. A first press at t=0 stores the time and shows the hint; a second at t=1500 calls
        // onBackPressed, while one at t=2500 only restarts the 2000 ms window.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.isRootActivity()) {
            if (System.currentTimeMillis() - backPressedTime < 2000) {
                this.onBackPressed();
            } else {
                backPressedTime = System.currentTimeMillis();
                this.toast("再按一次退出");
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    public void initialize() {
        if (!initialized) {
            initialized = true;
            Prefs.initPrefs(this.getApplicationContext());
            // Images shown through ImageLoader are cached in memory and on disk by default.
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()).build();
            ImageLoader.getInstance().init(configuration);
        }
    }

    public String baseURL() {
        return this.baseURL("api");
    }

    /**
     * The system property "comic.server", when set, points both the api and the image calls at
     * that one server.
     */
    public String baseURL(@NonNull String subdomain) {
        return System.getProperty("comic.server", "https://" + subdomain + ".comics.example");
    }

    public int dip(double dip) {
        // The pixel result is truncated: 10 dip at density 1.5 gives 15, and 0.5 dip gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dip, this.getResources().getDisplayMetrics());
    }

    public void trackView(@NonNull String screenName) {
        Tracker tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public boolean isRootActivity() {
        // Class equality rather than instanceof, so a subclass of TabActivity as parent does not
        // count as root.
        return (this.getParent() != null && this.getParent().getClass().equals(TabActivity.class));
    }

    public LinearLayout linearLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Calling this replaces the activity's whole content view with the new empty layout.
        this.setContentView(linearLayout);
        return linearLayout;
    }

    public Toolbar toolbar() {
        Toolbar toolbar = new Toolbar(this);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        // Root screens get the app icon with no click action; the others get a back arrow wired to
        // onBackPressed.
        toolbar.setNavigationIcon(this.isRootActivity() ? R.drawable.ic_launcher : R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        if (!this.isRootActivity()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // The toolbar is returned unattached, so callers must add it; the title is null when no
        // "title" extra was passed.
        toolbar.setTitle(this.getIntent().getStringExtra("title"));
        return toolbar;
    }

    public void toast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
