/*
 * Shows a list of settings actions under a toolbar and runs one action for each tapped row, chosen
 * by position. The actions are: open this app's store listing, clear the image and HTTP caches,
 * compose a feedback email, or share the app's link. PreferencesAdapter supplies the rows.
 * Position 0, and any position above 4, runs nothing here.
 */
package com.obreto.comic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obreto.comic.adapter.PreferencesAdapter;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PreferencesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout linearLayout = linearLayout();

        {
            Toolbar toolbar = toolbar();
            toolbar.setTitle("更多");
            linearLayout.addView(toolbar);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new PreferencesAdapter(this));
        listView.setBackgroundColor(Color.WHITE);
        // WRAP_CONTENT height with weight 1 still lets the list fill the space left under the
        // toolbar.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                        // Builds the listing link from the runtime package name, so it points at
                        // whichever build is installed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        break;
                    case 2:
                        // Clears both Universal Image Loader caches and Ion's response cache, so
                        // images and JSON are downloaded again the next time they are needed.
                        ImageLoader.getInstance().clearDiskCache();
                        ImageLoader.getInstance().clearMemoryCache();

                        Ion.getDefault(getApplicationContext()).getCache().clear();

                        toast("缓存清除成功");
                        break;
                    case 3:
                        // The message/rfc822 type limits the chooser to mail apps. The subject
                        // starts with the app's label, and the body is empty.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                                        .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"})
                                        .putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().loadLabel(getPackageManager()) + " Android 版意见反馈")
                                        .putExtra(Intent.EXTRA_TEXT, "")
                                , "反馈邮件"));
                        break;
                    case 4:
                        // Shares plain text, so any app that accepts text can appear in the
                        // chooser.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://comic-app.example/"), "转发朋友"));
                        break;
                }
            }
        });
        linearLayout.addView(listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackView("PreferencesController");
    }
}
