/*
 * Fills a fixed five-row settings list whose labels are chosen by position in getView. getItem
 * always returns null, so rows can be told apart only by position.
 */
package com.obreto.comic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obreto.comic.view.ListViewCell;

public class PreferencesAdapter extends BaseAdapter {
  public Context context;

  public PreferencesAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getCount() {
    return 5;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    try {
      // The cell is built before the switch, so each labelled case only has to set its text.
      ListViewCell cell = new ListViewCell(context);
      cell.textView.setVisibility(View.VISIBLE);
      switch (i) {
        case 0:
          // Position 0 is a blank spacer, and the cell built above is discarded for it.
          return new View(context);
        case 1:
          cell.textView.setText("版本更新");
          return cell;
        case 2:
          cell.textView.setText("清除缓存");
          return cell;
        case 3:
          cell.textView.setText("意见反馈");
          return cell;
        case 4:
          cell.textView.setText("转发朋友");
          return cell;
        // Not reached while getCount returns 5; any other position would get an unlabelled cell.
        default:
          return cell;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
