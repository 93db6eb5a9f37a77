/*
 * Holds one promoted app: its index, plus the view and installed state that PromoRotator fills in.
 */
package com.torneto.crackscreen.promo;

import android.content.Context;

public class PromoItem {
  int viewId;
  boolean installed;
  int appIndex;

  public PromoItem(int index) {
    appIndex = index;
  }

  public int getIconResId(Context context) {
    // Resolves the drawable named "apps_" plus the index; getIdentifier returns 0 when no such
    // drawable exists.
    return context.getResources().getIdentifier("apps_" + appIndex, "drawable", context.getPackageName());
  }

}
