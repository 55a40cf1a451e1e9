/*
 * Hosts four activities as tabs, through a TabHost backed by a LocalActivityManager. The manager
 * runs the tab activities instead of the system, so each lifecycle callback here passes its event
 * on to it: create, resume, pause, stop and destroy.
 */
package com.obreto.comic.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

public class TabActivity extends BaseActivity {
    public LocalActivityManager localActivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localActivityManager = new LocalActivityManager(this, false);
        // The manager must receive create, with any saved state, before tabHost.setup hands it the
        // tabs.
        localActivityManager.dispatchCreate(savedInstanceState);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout frameLayout = new FrameLayout(this);
        // TabHost.setup looks up these two framework ids, so the frame and the tab widget must
        // carry them before setup runs.
        frameLayout.setId(android.R.id.tabcontent);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(frameLayout);

        TabWidget tabWidget = new TabWidget(this);
        tabWidget.setId(android.R.id.tabs);
        // Added after the frame with weight 0, so the tabs sit along the bottom and the frame
        // takes the rest of the height.
        tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        linearLayout.addView(tabWidget);

        // The null attribute set means the host is built purely in code.
        TabHost tabHost = new TabHost(this, null);
        tabHost.addView(linearLayout);
        tabHost.setup(localActivityManager);

        // Tab tags are the strings "0" to "3", in display order.
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator("精选").setContent(new Intent(this, BookFeaturedActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator("作品").setContent(new Intent(this, BookListActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator("记录").setContent(new Intent(this, UserHistoryActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator("更多").setContent(new Intent(this, PreferencesActivity.class)));

        setContentView(tabHost);
    }

    @Override
    protected void onResume() {
        super.onResume();

        localActivityManager.dispatchResume();
        trackView("TabBarController");
    }

    @Override
    protected void onPause() {
        super.onPause();

        localActivityManager.dispatchPause(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        localActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        localActivityManager.dispatchDestroy(false);
    }
}
