/*
 * Maps each entry of books to a BookListCell row, reusing recycled cells and handing each cell its
 * book before asking it to load.
 */
package com.obreto.comic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obreto.comic.view.BookListCell;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookListAdapter extends BaseAdapter {
  public Context context;
  public JSONArray books = new JSONArray();

  public BookListAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getCount() {
    return books.length();
  }

  @Override
  public Object getItem(int i) {
    JSONObject object = null;
    try {
      // The bounds check makes an out-of-range position return null quietly instead of logging an
      // exception.
      if (i < books.length()) object = books.getJSONObject(i);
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
    // Stays null only when a recycled view fails the cast, and then null is returned.
    BookListCell cell = null;
    try {
      // Recycled rows are reused as BookListCell, so loadData must overwrite everything the
      // previous book left. If loading throws, the cell is still returned.
      if (view == null) view = new BookListCell(this.context);
      cell = (BookListCell) view;
      cell.book = books.getJSONObject(i);
      cell.loadData();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return cell;
  }
}
