/*
 * Lays out a book's detail screen as a sticky-header list. Position 0 holds the cover, the name
 * and a summary of the book's properties, and position 1 holds the description. Each later
 * position is one entry of the book's "chapters" array. The book field must be set before rows
 * appear, because the count stays 0 while it is null. The constructor casts the context to
 * BookViewActivity for dip sizing and the image base URL.
 */
package com.obreto.comic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.obreto.comic.activity.BookViewActivity;
import com.obreto.comic.view.ListViewCell;
import com.obreto.comic.view.ListViewHeader;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BookViewAdapter extends BaseAdapter implements StickyListHeadersAdapter {
  public BookViewActivity activity;
  public JSONObject book;
  public Context context;

  public BookViewAdapter(Context context) {
    this.activity = (BookViewActivity) context;
    this.context = context;
  }

  @Override
  public int getCount() {
    int count = 0;
    try {
      if (this.book != null) {
        // Two fixed rows come before the chapters, so a book with 10 chapters gives 12 positions.
        // A missing "chapters" key logs the error and leaves the count at 0.
        count = this.book.getJSONArray("chapters").length() + 2;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return count;
  }

  @Override
  public Object getItem(int i) {
    JSONObject object = null;
    try {
      // Positions 0 and 1 have no backing chapter and return null; position 2 maps to chapter 0.
      if (book != null && i >= 2) {
        object = book.getJSONArray("chapters").getJSONObject(i - 2);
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
        ListViewCell listViewCell = new ListViewCell(this.context);
        listViewCell.detailTextView.setMaxLines(8);
        String detail = "";
        // Each property adds one "name：value" line with a full-width colon, and the detail text
        // shows at most 8 such lines.
        for (int j = 0; j < book.getJSONArray("properties").length(); j++) {
          detail +=
              book.getJSONArray("properties").getJSONObject(j).getString("name")
                  + "："
                  + book.getJSONArray("properties").getJSONObject(j).getString("value")
                  + "\n";
        }
        listViewCell.detailTextView.setText(detail);
        listViewCell.detailTextView.setTextColor(Color.GRAY);
        listViewCell.detailTextView.setVisibility(View.VISIBLE);
        listViewCell.textView.setText(book.getString("name"));
        listViewCell.textView.setVisibility(View.VISIBLE);
        listViewCell.imageView.setLayoutParams(
            new LinearLayout.LayoutParams(activity.dip(120), activity.dip(160)));
        listViewCell.imageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance()
            .displayImage(
                activity.baseURL("image") + "/upload/" + book.getString("cover"),
                listViewCell.imageView);
        return listViewCell;
      } else if (i == 1) {
        ListViewCell listViewCell = new ListViewCell(this.context);
        listViewCell.detailTextView.setMaxLines(4);
        listViewCell.detailTextView.setText(book.getString("description"));
        listViewCell.detailTextView.setVisibility(View.VISIBLE);
        return listViewCell;
      } else {
        ListViewCell listViewCell = new ListViewCell(this.context);
        // If the chapter lookup yields null, getString throws a NullPointerException and the catch
        // below returns a blank View.
        listViewCell.textView.setText(((JSONObject) getItem(i)).getString("name"));
        listViewCell.textView.setVisibility(View.VISIBLE);
        return listViewCell;
      }
    } catch (Exception e) {
      // The blank fallback keeps the list usable when the book JSON lacks an expected key.
      e.printStackTrace();
      return new View(context);
    }
  }

  @Override
  public long getHeaderId(int i) {
    // The ids split rows into three sections: the info row, the description and the chapters. For
    // example, positions 2 through 11 all return 2 and share one sticky header.
    if (i == 0) {
      return 0;
    } else if (i == 1) {
      return 1;
    }
    return 2;
  }

  @Override
  public View getHeaderView(int i, View view, ViewGroup viewGroup) {
    // Row 0 gets an empty header. Position 1 is labelled 介绍 and every chapter position 阅读,
    // since the sticky header may be built for any row of the chapter group.
    if (i == 0) {
      return new View(context);
    } else {
      ListViewHeader listViewHeader = new ListViewHeader(context);
      listViewHeader.textView.setText(i == 1 ? "介绍" : "阅读");
      return listViewHeader;
    }
  }
}
