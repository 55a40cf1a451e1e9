/*
 * Feeds a list with one optional "continue reading" row followed by one row per featured group in
 * lists. Position 0 shows the chapter JSON stored under "currentChapter" in Prefs: the book name,
 * the chapter name and the cover. Every later position i shows lists entry i - 1 as a
 * BookFeaturedCell whose inner grid receives that group's "books" array. Each call builds a new
 * view, so the recycled view argument is never used.
 */
package com.obreto.comic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.obreto.comic.activity.BookFeaturedActivity;
import com.obreto.comic.view.BookFeaturedCell;
import com.obreto.comic.view.ListViewCell;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookFeaturedAdapter extends BaseAdapter {
  public BookFeaturedActivity activity;
  public Context context;
  public JSONArray lists = new JSONArray();

  public BookFeaturedAdapter(Context context) {
    // The cast throws ClassCastException for any other context; the activity supplies dip sizing
    // and the image base URL.
    this.activity = (BookFeaturedActivity) context;
    this.context = context;
  }

  @Override
  public int getCount() {
    // The extra slot is position 0, so three groups give a count of 4. An empty array gives 0,
    // which also hides the stored-chapter row until groups arrive.
    if (lists.length() > 0) {
      return lists.length() + 1;
    }
    return 0;
  }

  @Override
  public Object getItem(int i) {
    JSONObject object = null;
    try {
      if (i == 0) {
        // Position 0 returns the stored chapter as a raw string rather than a JSONObject, so
        // callers must not cast it like the other positions.
        return Prefs.getString("currentChapter", "");
      } else {
        object = lists.getJSONObject(i - 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return object;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    try {
      if (i == 0) {
        // With no stored chapter the row is a blank View rather than a removed position, so the
        // groups stay offset by one.
        if (Prefs.contains("currentChapter")) {
          JSONObject object = new JSONObject(Prefs.getString("currentChapter", ""));
          ListViewCell listViewCell = new ListViewCell(context);
          listViewCell.textView.setText(object.getJSONObject("book").getString("name"));
          listViewCell.textView.setVisibility(View.VISIBLE);
          listViewCell.detailTextView.setText(object.getString("name"));
          listViewCell.detailTextView.setTextColor(Color.GRAY);
          listViewCell.detailTextView.setVisibility(View.VISIBLE);
          listViewCell.imageView.setLayoutParams(
              new LinearLayout.LayoutParams(activity.dip(90), activity.dip(120)));
          listViewCell.imageView.setVisibility(View.VISIBLE);
          // The cover URL is the image base, then "/upload/", then the book's "cover" field.
          ImageLoader.getInstance()
              .displayImage(
                  activity.baseURL("image") + "/upload/" + object.getJSONObject("book").getString("cover"),
                  listViewCell.imageView);
          return listViewCell;
        } else {
          return new View(context);
        }
      } else {
        BookFeaturedCell bookFeaturedCell = new BookFeaturedCell(context);
        bookFeaturedCell.textView.setText(((JSONObject) getItem(i)).getString("name"));
        bookFeaturedCell.adapter.books = ((JSONObject) getItem(i)).getJSONArray("books");
        // Makes the nested grid redraw now that its adapter's array has been replaced.
        bookFeaturedCell.gridView.invalidateViews();
        return bookFeaturedCell;
      }
    } catch (Exception e) {
      // Any JSON error, such as a missing key or unparsable stored text, yields a blank row
      // instead of breaking the list.
      e.printStackTrace();
      return new View(context);
    }
  }
}
