/*
 * Pages through a chapter's image list in a pager, with an extra slot at each end that shows the
 * previous or next chapter's name. The chapter and pages fields must both be set before the pager
 * asks for items.
 */
package com.obreto.comic.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obreto.comic.view.ChapterPage;

import org.json.JSONObject;

public class ChapterViewAdapter extends PagerAdapter {
  public Context context;
  public JSONObject chapter;
  public String[] pages = new String[0];

  public ChapterViewAdapter(Context context) {
    this.context = context;
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    return view == o;
  }

  @Override
  public int getCount() {
    return chapter == null
        ? 0
        : pages.length + 2; // add a page for empty space at right and left to display text
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    try {
      ChapterPage chapterPage = new ChapterPage(context);
      // With 3 pages, positions 1 to 3 map to pages[0] to pages[2], and the edge positions 0 and 4
      // get a null page.
      chapterPage.page =
          position - 1 >= 0 && position - 1 < pages.length ? pages[position - 1] : null;
      // An edge slot shows the neighbouring chapter's name, or "没有了" when there is none. Middle
      // slots get null text.
      chapterPage.text =
          position == 0
              ? (chapter.has("previous")
                  ? chapter.getJSONObject("previous").getString("name")
                  : "没有了")
              : (position == pages.length + 1
                  ? (chapter.has("next") ? chapter.getJSONObject("next").getString("name") : "没有了")
                  : null);
      chapterPage.loadData();
      container.addView(chapterPage);
      return chapterPage;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // After an exception nothing has been added to the container, and null is returned as the page
    // object.
    return null;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }
}
