/*
 * Shows the reading history, one row per entry in items: the book name, the chapter name above the
 * time since "updated_at", and the cover. Rows reuse recycled ListViewCell instances, so every
 * bind must overwrite the texts, visibilities and image of the cell it receives. The constructor
 * casts the context to BaseActivity, which supplies dip sizing and the image base URL.
 */
package com.obreto.comic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.obreto.comic.activity.BaseActivity;
import com.obreto.comic.view.ListViewCell;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Each item must hold "updated_at", "chapter.name", "book.name" and "book.cover"; a missing key
 * leaves the rest of that row as it stood.
 */
public class UserHistoryAdapter extends BaseAdapter {
  public BaseActivity activity;
  public Context context;
  public JSONArray items = new JSONArray();

  public UserHistoryAdapter(Context context) {
    this.activity = (BaseActivity) context;
    this.context = context;
  }

  @Override
  public int getCount() {
    return items.length();
  }

  @Override
  public Object getItem(int i) {
    JSONObject object = null;
    try {
      // An out-of-range index logs the error and returns null. getView then fails at the timestamp
      // read after the cell is obtained, so that row keeps whatever it showed before.
      object = items.getJSONObject(i);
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
    ListViewCell cell = null;
    try {
      JSONObject history = (JSONObject) getItem(i);
      if (view == null) view = new ListViewCell(this.context);
      cell = (ListViewCell) view;
      cell.imageView.setVisibility(View.VISIBLE);
      cell.detailTextView.setMaxLines(2);
      // The pattern needs exactly three millisecond digits. A timestamp without them fails to
      // parse and leaves the row's texts as they stood.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      // The literal Z in the pattern does not set a zone, so UTC is set here to read the stored
      // time correctly before PrettyTime renders it relative to now.
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String time = new PrettyTime().format(simpleDateFormat.parse(history.getString("updated_at")));
      // Chapter name and time are joined by a newline and fill exactly the two lines allowed
      // above.
      cell.detailTextView.setText(history.getJSONObject("chapter").getString("name") + "\n" + time);
      cell.detailTextView.setTextColor(Color.GRAY);
      cell.detailTextView.setVisibility(View.VISIBLE);
      cell.textView.setText(history.getJSONObject("book").getString("name"));
      cell.textView.setVisibility(View.VISIBLE);
      // The cover is sized 90 by 120 dp, the same as the chapter row on the featured screen.
      cell.imageView.setLayoutParams(
          new LinearLayout.LayoutParams(activity.dip(90), activity.dip(120)));
      cell.imageView.setVisibility(View.VISIBLE);
      ImageLoader.getInstance()
          .displayImage(
              activity.baseURL("image") + "/upload/" + history.getJSONObject("book").getString("cover"),
              cell.imageView);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Null only when a recycled view is not a ListViewCell.
    return cell;
  }
}
